package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase;

/**
 * Provides TestPrinterNetworkStackUseCase. Each get() calls the module again, so callers receive
 * whatever the module returns on that call.
 */
public final class UseCaseModule_TestFullNetworkStackUseCaseFactory implements Factory<TestPrinterNetworkStackUseCase> {
  private final UseCaseModule module;

  public UseCaseModule_TestFullNetworkStackUseCaseFactory(UseCaseModule module) {
    this.module = module;
  }

  @Override
  public TestPrinterNetworkStackUseCase get() {
    return testFullNetworkStackUseCase(module);
  }

  public static UseCaseModule_TestFullNetworkStackUseCaseFactory create(UseCaseModule module) {
    return new UseCaseModule_TestFullNetworkStackUseCaseFactory(module);
  }

  public static TestPrinterNetworkStackUseCase testFullNetworkStackUseCase(UseCaseModule instance) {
    // A null from the module is rejected with an exception at this point.
    return Preconditions.checkNotNullFromProvides(instance.testPrinterNetworkStackUseCase());
  }
}
