/*
 * Static lookup that returns the given UseCaseModule's SetTemperatureOffsetUseCase and keeps no
 * state between calls.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.SetTemperatureOffsetUseCase;

/**
 * Provides SetTemperatureOffsetUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_SetTemperatureOffsetUseCaseFactory {
  public static SetTemperatureOffsetUseCase setTemperatureOffsetUseCase(UseCaseModule instance) {
    // If the module returns null, this throws NullPointerException instead of returning null.
    return Preconditions.checkNotNullFromProvides(instance.setTemperatureOffsetUseCase());
  }
}
