/*
 * Wraps UseCaseModule.createFolderUseCase as a Dagger Factory: create or the public constructor
 * stores the module, and each get() runs the static method, which calls the module and throws
 * NullPointerException on a null return.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.CreateFolderUseCase;

/**
 * Provides CreateFolderUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_CreateFolderUseCaseFactory implements Factory<CreateFolderUseCase> {
  private final UseCaseModule module;

  public UseCaseModule_CreateFolderUseCaseFactory(UseCaseModule module) {
    this.module = module;
  }

  /**
   * Returns whatever the module yields now; no use case is cached between calls.
   */
  @Override
  public CreateFolderUseCase get() {
    return createFolderUseCase(module);
  }

  public static UseCaseModule_CreateFolderUseCaseFactory create(UseCaseModule module) {
    return new UseCaseModule_CreateFolderUseCaseFactory(module);
  }

  public static CreateFolderUseCase createFolderUseCase(UseCaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.createFolderUseCase());
  }
}
