/*
 * Hands out the ExecuteSystemCommandUseCase built by the given UseCaseModule, through one static
 * method with no stored state.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.ExecuteSystemCommandUseCase;

/**
 * Provides ExecuteSystemCommandUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_ExecuteSystemCommandUseCaseFactory {
  public static ExecuteSystemCommandUseCase executeSystemCommandUseCase(UseCaseModule instance) {
    // The result comes back unchanged, but a null from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.executeSystemCommandUseCase());
  }
}
