/*
 * Returns the RegisterWithCompanionPluginUseCase built by the given UseCaseModule, through a
 * single static method that keeps no state.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.RegisterWithCompanionPluginUseCase;

/**
 * Provides RegisterWithCompanionPluginUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_RegisterWithCompanionPluginUseCaseFactory {
  public static RegisterWithCompanionPluginUseCase registerWithCompanionPluginUseCase(UseCaseModule instance) {
    // The module's result comes back unchanged, but a null from the module throws
    // NullPointerException at this point.
    return Preconditions.checkNotNullFromProvides(instance.registerWithCompanionPluginUseCase());
  }
}
