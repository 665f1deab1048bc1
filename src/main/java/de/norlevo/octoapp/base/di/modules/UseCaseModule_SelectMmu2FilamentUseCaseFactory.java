/*
 * Returns whatever the module's matching provider method builds, asking a non-null UseCaseModule
 * on every call with nothing stored.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.SelectMmu2FilamentUseCase;

/**
 * Provides SelectMmu2FilamentUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_SelectMmu2FilamentUseCaseFactory {
  public static SelectMmu2FilamentUseCase selectMmu2FilamentUseCase(UseCaseModule instance) {
    // A null from the module throws NullPointerException here, so callers never get null.
    return Preconditions.checkNotNullFromProvides(instance.selectMmu2FilamentUseCase());
  }
}
