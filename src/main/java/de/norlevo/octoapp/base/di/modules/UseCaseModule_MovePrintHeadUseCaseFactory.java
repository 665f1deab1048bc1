/*
 * Asks the given UseCaseModule for its MovePrintHeadUseCase and keeps nothing between calls.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.MovePrintHeadUseCase;

/**
 * Provides MovePrintHeadUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_MovePrintHeadUseCaseFactory {
  public static MovePrintHeadUseCase movePrintHeadUseCase(UseCaseModule instance) {
    // A null from the module throws NullPointerException here instead of being returned.
    return Preconditions.checkNotNullFromProvides(instance.movePrintHeadUseCase());
  }
}
