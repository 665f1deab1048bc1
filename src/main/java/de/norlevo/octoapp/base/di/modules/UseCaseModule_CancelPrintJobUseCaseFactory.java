/*
 * Asks UseCaseModule for a CancelPrintJobUseCase through its static method, turning a null return
 * into NullPointerException.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.CancelPrintJobUseCase;

/**
 * Provides CancelPrintJobUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_CancelPrintJobUseCaseFactory {
  /**
   * Nothing is cached; each call goes to the module.
   */
  public static CancelPrintJobUseCase cancelPrintJobUseCase(UseCaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.cancelPrintJobUseCase());
  }
}
