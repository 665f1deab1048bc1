/*
 * Returns the GetWebcamSnapshotUseCase built by a non-null UseCaseModule and keeps no state.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.GetWebcamSnapshotUseCase;

/**
 * Provides GetWebcamSnapshotUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_GetWebcamSnapshotUseCaseFactory {
  public static GetWebcamSnapshotUseCase getWebcamSnapshotUseCase(UseCaseModule instance) {
    // Passes the module's result through, and a null from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.getWebcamSnapshotUseCase());
  }
}
