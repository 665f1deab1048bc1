/*
 * Asks the given UseCaseModule for its GetExtrusionShortcutsUseCase on every call and stores
 * nothing between calls.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.GetExtrusionShortcutsUseCase;

/**
 * Provides GetExtrusionShortcutsUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_GetExtrusionShortcutsUseCaseFactory {
  public static GetExtrusionShortcutsUseCase getExtrusionShortcutsUseCase(UseCaseModule instance) {
    // The module's result is returned as is, but a null from the module ends in
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.getExtrusionShortcutsUseCase());
  }
}
