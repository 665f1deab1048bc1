/*
 * Asks a non-null UseCaseModule for its GetPowerDevicesUseCase and keeps nothing between calls.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.GetPowerDevicesUseCase;

/**
 * Provides GetPowerDevicesUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_GetPowerDevicesUseCaseFactory {
  public static GetPowerDevicesUseCase getPowerDevicesUseCase(UseCaseModule instance) {
    // The module's result passes through, but a null from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.getPowerDevicesUseCase());
  }
}
