/*
 * Static lookup for the given UseCaseModule's JogPrintHeadUseCase, with nothing stored between
 * calls.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.JogPrintHeadUseCase;

/**
 * Provides JogPrintHeadUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_JogPrintHeadUseCaseFactory {
  public static JogPrintHeadUseCase jogPrintHeadUseCase(UseCaseModule instance) {
    // If the module returns null, this throws NullPointerException instead of handing null on.
    return Preconditions.checkNotNullFromProvides(instance.jogPrintHeadUseCase());
  }
}
