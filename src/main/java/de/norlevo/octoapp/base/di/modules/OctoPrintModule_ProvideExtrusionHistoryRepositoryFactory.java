/*
 * Exposes OctoPrintModule.provideExtrusionHistoryRepository as a Dagger Factory. The module method
 * takes no inputs, so get forwards straight to the static provideExtrusionHistoryRepository. That
 * method calls the module and runs checkNotNullFromProvides, so a null repository raises an
 * exception instead of reaching injected code.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.repository.ExtrusionHistoryRepository;

public final class OctoPrintModule_ProvideExtrusionHistoryRepositoryFactory implements Factory<ExtrusionHistoryRepository> {
  private final OctoPrintModule module;

  private OctoPrintModule_ProvideExtrusionHistoryRepositoryFactory(OctoPrintModule module) {
    this.module = module;
  }

  @Override
  public ExtrusionHistoryRepository get() {
    return provideExtrusionHistoryRepository(module);
  }

  public static OctoPrintModule_ProvideExtrusionHistoryRepositoryFactory create(
      OctoPrintModule module) {
    return new OctoPrintModule_ProvideExtrusionHistoryRepositoryFactory(module);
  }

  public static ExtrusionHistoryRepository provideExtrusionHistoryRepository(OctoPrintModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideExtrusionHistoryRepository());
  }
}
