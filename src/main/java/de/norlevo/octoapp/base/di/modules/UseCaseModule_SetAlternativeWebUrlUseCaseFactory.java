/*
 * Hands out the SetAlternativeWebUrlUseCase built by the given UseCaseModule and keeps no state of
 * its own.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.SetAlternativeWebUrlUseCase;

/**
 * Provides SetAlternativeWebUrlUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_SetAlternativeWebUrlUseCaseFactory {
  public static SetAlternativeWebUrlUseCase setAlternativeWebUrlUseCase(UseCaseModule instance) {
    // Passes the module's result through, and a null from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.setAlternativeWebUrlUseCase());
  }
}
