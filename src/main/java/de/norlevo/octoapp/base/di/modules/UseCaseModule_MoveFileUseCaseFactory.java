/*
 * Hands out the MoveFileUseCase that the given UseCaseModule builds, with no state kept.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.MoveFileUseCase;

/**
 * Provides MoveFileUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_MoveFileUseCaseFactory {
  public static MoveFileUseCase moveFileUseCase(UseCaseModule instance) {
    // Throws NullPointerException when the module returns null, so null never gets out.
    return Preconditions.checkNotNullFromProvides(instance.moveFileUseCase());
  }
}
