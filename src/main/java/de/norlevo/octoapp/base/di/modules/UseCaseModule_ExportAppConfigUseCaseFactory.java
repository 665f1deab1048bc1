/*
 * Static lookup that asks the given UseCaseModule for its ExportAppConfigUseCase and keeps no
 * state.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.ExportAppConfigUseCase;

/**
 * Provides ExportAppConfigUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_ExportAppConfigUseCaseFactory {
  public static ExportAppConfigUseCase exportAppConfigUseCase(UseCaseModule instance) {
    // Fails with NullPointerException when the module yields null, so callers never get null.
    return Preconditions.checkNotNullFromProvides(instance.exportAppConfigUseCase());
  }
}
