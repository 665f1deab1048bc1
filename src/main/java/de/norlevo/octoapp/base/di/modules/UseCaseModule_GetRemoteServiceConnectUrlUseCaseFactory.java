/*
 * Asks the given UseCaseModule for its GetRemoteServiceConnectUrlUseCase on every call and keeps
 * no state of its own.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.GetRemoteServiceConnectUrlUseCase;

/**
 * Provides GetRemoteServiceConnectUrlUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_GetRemoteServiceConnectUrlUseCaseFactory {
  public static GetRemoteServiceConnectUrlUseCase getRemoteServiceConnectUrlUseCase(UseCaseModule instance) {
    // A null result from the module becomes a NullPointerException here and never reaches the
    // caller.
    return Preconditions.checkNotNullFromProvides(instance.getRemoteServiceConnectUrlUseCase());
  }
}
