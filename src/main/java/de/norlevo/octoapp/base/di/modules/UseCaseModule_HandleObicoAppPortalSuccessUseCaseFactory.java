/*
 * Returns whatever the module's matching provider method builds, through one static method that
 * needs a non-null module and stores nothing.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.HandleObicoAppPortalSuccessUseCase;

/**
 * Provides HandleObicoAppPortalSuccessUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_HandleObicoAppPortalSuccessUseCaseFactory {
  public static HandleObicoAppPortalSuccessUseCase handleObicoAppPortalSuccessUseCase(UseCaseModule instance) {
    // A null from the module throws NullPointerException here instead of being handed to the
    // caller.
    return Preconditions.checkNotNullFromProvides(instance.handleObicoAppPortalSuccessUseCase());
  }
}
