/*
 * Asks a non-null UseCaseModule for its GetActiveHttpUrlUseCase, with no state of its own.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.GetActiveHttpUrlUseCase;

/**
 * Provides GetActiveHttpUrlUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_GetActiveHttpUrlUseCaseFactory {
  public static GetActiveHttpUrlUseCase getActiveHttpUrlUseCase(UseCaseModule instance) {
    // Passes the module's result through, and throws NullPointerException when that result is
    // null.
    return Preconditions.checkNotNullFromProvides(instance.getActiveHttpUrlUseCase());
  }
}
