/*
 * Static lookup that asks a non-null UseCaseModule for its RequestApiAccessUseCase and stores
 * nothing.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.RequestApiAccessUseCase;

/**
 * Provides RequestApiAccessUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_RequestApiAccessUseCaseFactory {
  public static RequestApiAccessUseCase requestApiAccessUseCase(UseCaseModule instance) {
    // If the module yields null, this throws NullPointerException instead of returning null.
    return Preconditions.checkNotNullFromProvides(instance.requestApiAccessUseCase());
  }
}
