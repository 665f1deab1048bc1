/*
 * Static bridge to UseCaseModule.deleteFileUseCase that fails with NullPointerException on a null
 * result.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.DeleteFileUseCase;

/**
 * Provides DeleteFileUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_DeleteFileUseCaseFactory {
  /**
   * Each call reaches the module.
   */
  public static DeleteFileUseCase deleteFileUseCase(UseCaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.deleteFileUseCase());
  }
}
