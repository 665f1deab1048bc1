/*
 * Hands out the TogglePausePrintJobUseCase built by the given UseCaseModule, through one stateless
 * static method.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.TogglePausePrintJobUseCase;

/**
 * Provides TogglePausePrintJobUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_TogglePausePrintJobUseCaseFactory {
  public static TogglePausePrintJobUseCase togglePausePrintJobUseCase(UseCaseModule instance) {
    // Throws NullPointerException when the module yields null, so callers never receive null.
    return Preconditions.checkNotNullFromProvides(instance.togglePausePrintJobUseCase());
  }
}
