/*
 * Static lookup that asks the given UseCaseModule for its GetGcodeShortcutsUseCase and keeps no
 * state.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.GetGcodeShortcutsUseCase;

/**
 * Provides GetGcodeShortcutsUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_GetGcodeShortcutsUseCaseFactory {
  public static GetGcodeShortcutsUseCase getGcodeShortcutsUseCase(UseCaseModule instance) {
    // A null from the module throws NullPointerException here instead of being returned.
    return Preconditions.checkNotNullFromProvides(instance.getGcodeShortcutsUseCase());
  }
}
