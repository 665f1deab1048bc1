/*
 * Fetches a DiscoverOctoPrintUseCase from UseCaseModule in one static method, rejecting a null
 * return with NullPointerException.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.DiscoverOctoPrintUseCase;

/**
 * Provides DiscoverOctoPrintUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_DiscoverOctoPrintUseCaseFactory {
  /**
   * Each call asks the module again.
   */
  public static DiscoverOctoPrintUseCase discoverOctoPrintUseCase(UseCaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.discoverOctoPrintUseCase());
  }
}
