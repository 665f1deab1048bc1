/*
 * Asks a non-null UseCaseModule for its StartPrintJobUseCase and keeps no state.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase;

/**
 * Provides StartPrintJobUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_StartPrintJobUseCaseFactory {
  public static StartPrintJobUseCase startPrintJobUseCase(UseCaseModule instance) {
    // A null from the module throws NullPointerException instead of reaching the caller.
    return Preconditions.checkNotNullFromProvides(instance.startPrintJobUseCase());
  }
}
