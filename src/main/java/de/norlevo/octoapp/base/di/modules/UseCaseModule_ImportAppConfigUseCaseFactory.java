/*
 * Returns the ImportAppConfigUseCase built by the given UseCaseModule, through one stateless
 * static method.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.ImportAppConfigUseCase;

/**
 * Provides ImportAppConfigUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_ImportAppConfigUseCaseFactory {
  public static ImportAppConfigUseCase importAppConfigUseCase(UseCaseModule instance) {
    // A null from the module throws NullPointerException here instead of being returned.
    return Preconditions.checkNotNullFromProvides(instance.importAppConfigUseCase());
  }
}
