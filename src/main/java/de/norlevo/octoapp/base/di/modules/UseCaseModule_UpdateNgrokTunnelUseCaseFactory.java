/*
 * Returns whatever the module's matching provider method builds, asking a non-null UseCaseModule
 * anew on every call.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.UpdateNgrokTunnelUseCase;

/**
 * Provides UpdateNgrokTunnelUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_UpdateNgrokTunnelUseCaseFactory {
  public static UpdateNgrokTunnelUseCase updateNgrokTunnelUseCase(UseCaseModule instance) {
    // Passes the result through, and a null from the module throws NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.updateNgrokTunnelUseCase());
  }
}
