/*
 * Exposes a static method that asks UseCaseModule for an ActivateMaterialUseCase and throws
 * NullPointerException if it returns null.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.ActivateMaterialUseCase;

/**
 * Provides ActivateMaterialUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_ActivateMaterialUseCaseFactory {
  /**
   * No result is cached here.
   */
  public static ActivateMaterialUseCase activateMaterialUseCase(UseCaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.activateMaterialUseCase());
  }
}
