/*
 * Static lookup that asks the given UseCaseModule for its UpdateInstanceCapabilitiesUseCase on
 * every call and keeps no state of its own.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase;

/**
 * Provides UpdateInstanceCapabilitiesUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_UpdateInstanceCapabilitiesUseCaseFactory {
  public static UpdateInstanceCapabilitiesUseCase updateInstanceCapabilitiesUseCase(UseCaseModule instance) {
    // If the module returns null, this throws NullPointerException instead of handing null on.
    return Preconditions.checkNotNullFromProvides(instance.updateInstanceCapabilitiesUseCase());
  }
}
