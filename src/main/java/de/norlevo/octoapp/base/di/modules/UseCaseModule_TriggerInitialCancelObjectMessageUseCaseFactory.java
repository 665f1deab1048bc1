/*
 * Asks a non-null UseCaseModule for its TriggerInitialCancelObjectMessageUseCase on every call,
 * through one static method that keeps no state.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.TriggerInitialCancelObjectMessageUseCase;

/**
 * Provides TriggerInitialCancelObjectMessageUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_TriggerInitialCancelObjectMessageUseCaseFactory {
  public static TriggerInitialCancelObjectMessageUseCase triggerInitialCancelObjectMessageUseCase(UseCaseModule instance) {
    // The module's result is returned unchanged, but a null from the module throws
    // NullPointerException instead of reaching the caller.
    return Preconditions.checkNotNullFromProvides(instance.triggerInitialCancelObjectMessageUseCase());
  }
}
