/*
 * Returns the TestWebcamNetworkStackUseCase that the given UseCaseModule builds, asking it anew on
 * every call with nothing stored.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.TestWebcamNetworkStackUseCase;

/**
 * Provides TestWebcamNetworkStackUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_TestWebcamNetworkStackUseCaseFactory {
  public static TestWebcamNetworkStackUseCase testWebcamNetworkStackUseCase(UseCaseModule instance) {
    // The module's result passes through, but a null from the module throws NullPointerException
    // here.
    return Preconditions.checkNotNullFromProvides(instance.testWebcamNetworkStackUseCase());
  }
}
