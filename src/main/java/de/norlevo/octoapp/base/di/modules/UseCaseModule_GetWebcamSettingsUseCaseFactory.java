/*
 * Static lookup that returns the given UseCaseModule's GetWebcamSettingsUseCase and stores
 * nothing.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.GetWebcamSettingsUseCase;

/**
 * Provides GetWebcamSettingsUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_GetWebcamSettingsUseCaseFactory {
  public static GetWebcamSettingsUseCase getWebcamSettingsUseCase(UseCaseModule instance) {
    // Throws NullPointerException when the module returns null instead of passing null on.
    return Preconditions.checkNotNullFromProvides(instance.getWebcamSettingsUseCase());
  }
}
