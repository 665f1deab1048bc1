/*
 * Hands out the GetPrinterConnectionUseCase built by the given UseCaseModule, through a single
 * stateless method.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.GetPrinterConnectionUseCase;

/**
 * Provides GetPrinterConnectionUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_GetPrinterConnectionUseCaseFactory {
  public static GetPrinterConnectionUseCase getPrinterConnectionUseCase(UseCaseModule instance) {
    // If the module yields null, this throws NullPointerException instead of returning null.
    return Preconditions.checkNotNullFromProvides(instance.getPrinterConnectionUseCase());
  }
}
