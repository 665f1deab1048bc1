/*
 * Asks a non-null UseCaseModule for its ExecuteGcodeCommandUseCase and keeps no state of its own.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.ExecuteGcodeCommandUseCase;

/**
 * Provides ExecuteGcodeCommandUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_ExecuteGcodeCommandUseCaseFactory {
  public static ExecuteGcodeCommandUseCase executeGcodeCommandUseCase(UseCaseModule instance) {
    // If the module returns null, a NullPointerException is thrown here instead of returning null.
    return Preconditions.checkNotNullFromProvides(instance.executeGcodeCommandUseCase());
  }
}
