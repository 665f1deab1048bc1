/*
 * Wraps UseCaseModule.createBugReportUseCase as a Dagger Factory: create or the public constructor
 * stores the module, and each get() runs the static method, which calls the module and throws
 * NullPointerException on a null return.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.CreateBugReportUseCase;

/**
 * Provides CreateBugReportUseCase from {@link UseCaseModule}.
 */
public final class UseCaseModule_CreateBugReportUseCaseFactory implements Factory<CreateBugReportUseCase> {
  private final UseCaseModule module;

  public UseCaseModule_CreateBugReportUseCaseFactory(UseCaseModule module) {
    this.module = module;
  }

  @Override
  public CreateBugReportUseCase get() {
    return createBugReportUseCase(module);
  }

  public static UseCaseModule_CreateBugReportUseCaseFactory create(UseCaseModule module) {
    return new UseCaseModule_CreateBugReportUseCaseFactory(module);
  }

  /**
   * Usable without a factory instance when a caller already holds the module.
   */
  public static CreateBugReportUseCase createBugReportUseCase(UseCaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.createBugReportUseCase());
  }
}
