/*
 * Asks the given UseCaseModule for its LoadFileReferencesUseCase on every call and keeps no state
 * of its own.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.LoadFileReferencesUseCase;

/**
 * Provides LoadFileReferencesUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_LoadFileReferencesUseCaseFactory {
  public static LoadFileReferencesUseCase loadFileReferencesUseCase(UseCaseModule instance) {
    // The module's result passes through, but a null from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.loadFileReferencesUseCase());
  }
}
