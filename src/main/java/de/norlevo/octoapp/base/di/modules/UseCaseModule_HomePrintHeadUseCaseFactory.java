/*
 * Asks a non-null UseCaseModule for its HomePrintHeadUseCase and keeps no state.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.HomePrintHeadUseCase;

/**
 * Provides HomePrintHeadUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_HomePrintHeadUseCaseFactory {
  public static HomePrintHeadUseCase homePrintHeadUseCase(UseCaseModule instance) {
    // Throws NullPointerException when the module yields null, so callers never receive null.
    return Preconditions.checkNotNullFromProvides(instance.homePrintHeadUseCase());
  }
}
