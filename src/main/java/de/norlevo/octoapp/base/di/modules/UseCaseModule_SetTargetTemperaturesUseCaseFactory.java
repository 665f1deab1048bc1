/*
 * Returns the SetTargetTemperaturesUseCase built by a non-null UseCaseModule, asking the module
 * anew on every call and storing nothing.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.SetTargetTemperaturesUseCase;

/**
 * Provides SetTargetTemperaturesUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_SetTargetTemperaturesUseCaseFactory {
  public static SetTargetTemperaturesUseCase setTargetTemperaturesUseCase(UseCaseModule instance) {
    // The module's result is returned as is, but a null from the module ends in
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.setTargetTemperaturesUseCase());
  }
}
