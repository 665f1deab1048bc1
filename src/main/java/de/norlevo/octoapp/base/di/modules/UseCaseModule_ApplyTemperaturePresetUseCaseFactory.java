/*
 * Holds only a static method that asks UseCaseModule for an ApplyTemperaturePresetUseCase and
 * rejects a null return with NullPointerException.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.ApplyTemperaturePresetUseCase;

/**
 * Provides ApplyTemperaturePresetUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_ApplyTemperaturePresetUseCaseFactory {
  /**
   * Every call reaches the module again; nothing is kept.
   */
  public static ApplyTemperaturePresetUseCase applyTemperaturePresetUseCase(UseCaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.applyTemperaturePresetUseCase());
  }
}
