/*
 * Returns the GetAppLanguageUseCase built by the given UseCaseModule and stores nothing.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.GetAppLanguageUseCase;

/**
 * Provides GetAppLanguageUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_GetAppLanguageUseCaseFactory {
  public static GetAppLanguageUseCase getAppLanguageUseCase(UseCaseModule instance) {
    // If the module returns null, this throws NullPointerException instead of handing null on.
    return Preconditions.checkNotNullFromProvides(instance.getAppLanguageUseCase());
  }
}
