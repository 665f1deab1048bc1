/*
 * Hands out the UploadAppConfigTransferUseCase built by the given UseCaseModule, through a single
 * static method that stores nothing.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.UploadAppConfigTransferUseCase;

/**
 * Provides UploadAppConfigTransferUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_UploadAppConfigTransferUseCaseFactory {
  public static UploadAppConfigTransferUseCase uploadAppConfigTransferUseCase(UseCaseModule instance) {
    // The module's result comes back as is, but a null from the module throws NullPointerException
    // at this point.
    return Preconditions.checkNotNullFromProvides(instance.uploadAppConfigTransferUseCase());
  }
}
