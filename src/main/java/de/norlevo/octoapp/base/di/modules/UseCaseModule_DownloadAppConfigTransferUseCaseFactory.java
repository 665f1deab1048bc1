/*
 * Asks UseCaseModule for a DownloadAppConfigTransferUseCase via a static method; a null from the
 * module becomes a NullPointerException.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.DownloadAppConfigTransferUseCase;

/**
 * Provides DownloadAppConfigTransferUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_DownloadAppConfigTransferUseCaseFactory {
  /**
   * No instance is kept, so each call reaches the module.
   */
  public static DownloadAppConfigTransferUseCase downloadAppConfigTransferUseCase(UseCaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.downloadAppConfigTransferUseCase());
  }
}
