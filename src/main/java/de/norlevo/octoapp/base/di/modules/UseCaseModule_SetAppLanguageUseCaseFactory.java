/*
 * Asks the given UseCaseModule for its SetAppLanguageUseCase, through one static method with no
 * stored state.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.SetAppLanguageUseCase;

/**
 * Provides SetAppLanguageUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_SetAppLanguageUseCaseFactory {
  public static SetAppLanguageUseCase setAppLanguageUseCase(UseCaseModule instance) {
    // Throws NullPointerException when the module returns null instead of handing null on.
    return Preconditions.checkNotNullFromProvides(instance.setAppLanguageUseCase());
  }
}
