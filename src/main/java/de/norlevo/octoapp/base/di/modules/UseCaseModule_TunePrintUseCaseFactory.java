/*
 * Returns the TunePrintUseCase from the given UseCaseModule and stores nothing.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.TunePrintUseCase;

/**
 * Provides TunePrintUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_TunePrintUseCaseFactory {
  public static TunePrintUseCase tunePrintUseCase(UseCaseModule instance) {
    // A null from the module throws NullPointerException instead of being returned.
    return Preconditions.checkNotNullFromProvides(instance.tunePrintUseCase());
  }
}
