/*
 * Returns whatever the module's matching provider method builds, asking the given UseCaseModule
 * anew on every call and keeping no state between calls.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.HandleOctoEverywhereAppPortalSuccessUseCase;

/**
 * Provides HandleOctoEverywhereAppPortalSuccessUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_HandleOctoEverywhereAppPortalSuccessUseCaseFactory {
  public static HandleOctoEverywhereAppPortalSuccessUseCase handleOctoEverywhereAppPortalSuccessUseCase(UseCaseModule instance) {
    // The module's result passes through unchanged, but if the module returns null this throws
    // NullPointerException instead of returning null.
    return Preconditions.checkNotNullFromProvides(instance.handleOctoEverywhereAppPortalSuccessUseCase());
  }
}
