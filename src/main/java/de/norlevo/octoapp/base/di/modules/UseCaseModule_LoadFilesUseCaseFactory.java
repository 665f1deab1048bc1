/*
 * Returns the LoadFilesUseCase from a non-null UseCaseModule and stores nothing.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.LoadFilesUseCase;

/**
 * Provides LoadFilesUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_LoadFilesUseCaseFactory {
  public static LoadFilesUseCase loadFilesUseCase(UseCaseModule instance) {
    // A null from the module throws NullPointerException instead of reaching callers.
    return Preconditions.checkNotNullFromProvides(instance.loadFilesUseCase());
  }
}
