/*
 * Returns the ExtrudeFilamentUseCase from the given UseCaseModule and keeps nothing between calls.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.ExtrudeFilamentUseCase;

/**
 * Provides ExtrudeFilamentUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_ExtrudeFilamentUseCaseFactory {
  public static ExtrudeFilamentUseCase extrudeFilamentUseCase(UseCaseModule instance) {
    // A null from the module throws NullPointerException here, so null never reaches the caller.
    return Preconditions.checkNotNullFromProvides(instance.extrudeFilamentUseCase());
  }
}
