/*
 * Wraps OctoPrintModule.provideOctoPrintRepository as a Dagger Factory: create captures the
 * module, get() delegates to the static method, and that method calls the module and null-checks
 * the result. Whether repeated calls yield one repository depends on SharedBaseInjector, which the
 * module reads each time.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository;

/**
 * Each get() calls OctoPrintModule.provideOctoPrintRepository again. This class holds no
 * repository instance.
 */
public final class OctoPrintModule_ProvideOctoPrintRepositoryFactory implements Factory<PrinterConfigurationRepository> {
  private final OctoPrintModule module;

  /**
   * Private; instances come only through create.
   */
  private OctoPrintModule_ProvideOctoPrintRepositoryFactory(OctoPrintModule module) {
    this.module = module;
  }

  @Override
  public PrinterConfigurationRepository get() {
    return provideOctoPrintRepository(module);
  }

  public static OctoPrintModule_ProvideOctoPrintRepositoryFactory create(OctoPrintModule module) {
    return new OctoPrintModule_ProvideOctoPrintRepositoryFactory(module);
  }

  /**
   * A null result throws NullPointerException rather than being injected.
   */
  public static PrinterConfigurationRepository provideOctoPrintRepository(OctoPrintModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideOctoPrintRepository());
  }
}
