/*
 * Asks the given UseCaseModule for its HandleAutomaticLightEventUseCase on every call, through one
 * static method that keeps no state.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.HandleAutomaticLightEventUseCase;

/**
 * Provides HandleAutomaticLightEventUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_HandleAutomaticLightEventUseCaseFactory {
  public static HandleAutomaticLightEventUseCase handleAutomaticLightEventUseCase(UseCaseModule instance) {
    // The module's result is returned unchanged, but a null from the module throws
    // NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.handleAutomaticLightEventUseCase());
  }
}
