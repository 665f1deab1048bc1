/*
 * Gets an EmergencyStopUseCase from UseCaseModule in a static method and throws
 * NullPointerException if the module returns null.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.EmergencyStopUseCase;

/**
 * Provides EmergencyStopUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_EmergencyStopUseCaseFactory {
  /**
   * Not cached between calls.
   */
  public static EmergencyStopUseCase emergencyStopUseCase(UseCaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.emergencyStopUseCase());
  }
}
