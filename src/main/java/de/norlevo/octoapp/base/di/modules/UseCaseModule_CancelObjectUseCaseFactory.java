/*
 * Asks UseCaseModule for a CancelObjectUseCase through its static method, turning a null return
 * into NullPointerException.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.CancelObjectUseCase;

/**
 * Provides CancelObjectUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_CancelObjectUseCaseFactory {
  /**
   * Holds no instance between calls.
   */
  public static CancelObjectUseCase cancelObjectUseCase(UseCaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.cancelObjectUseCase());
  }
}
