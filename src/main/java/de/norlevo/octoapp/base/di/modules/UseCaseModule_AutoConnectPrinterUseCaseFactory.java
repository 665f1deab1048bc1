/*
 * Has one static method: it calls UseCaseModule.autoConnectPrinterUseCase and throws
 * NullPointerException when the module returns null.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.AutoConnectPrinterUseCase;

/**
 * Provides AutoConnectPrinterUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_AutoConnectPrinterUseCaseFactory {
  /**
   * Each call asks the module afresh.
   */
  public static AutoConnectPrinterUseCase autoConnectPrinterUseCase(UseCaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.autoConnectPrinterUseCase());
  }
}
