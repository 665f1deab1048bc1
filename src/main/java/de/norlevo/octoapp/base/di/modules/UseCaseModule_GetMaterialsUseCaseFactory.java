/*
 * Returns the GetMaterialsUseCase that the given UseCaseModule builds, with no stored state.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.GetMaterialsUseCase;

/**
 * Provides GetMaterialsUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_GetMaterialsUseCaseFactory {
  public static GetMaterialsUseCase getMaterialsUseCase(UseCaseModule instance) {
    // Throws NullPointerException when the module gives null, so callers never see null.
    return Preconditions.checkNotNullFromProvides(instance.getMaterialsUseCase());
  }
}
