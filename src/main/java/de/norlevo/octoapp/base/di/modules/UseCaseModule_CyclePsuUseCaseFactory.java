/*
 * Calls UseCaseModule.cyclePsuUseCase from a static method and throws NullPointerException if the
 * module gives back null.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.CyclePsuUseCase;

/**
 * Provides CyclePsuUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_CyclePsuUseCaseFactory {
  /**
   * Nothing is cached.
   */
  public static CyclePsuUseCase cyclePsuUseCase(UseCaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.cyclePsuUseCase());
  }
}
