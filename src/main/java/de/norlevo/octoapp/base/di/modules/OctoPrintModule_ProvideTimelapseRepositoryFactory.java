package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.repository.TimelapseRepository;

/**
 * Supplies the TimelapseRepository of OctoPrintModule, asking the module on every call.
 */
public final class OctoPrintModule_ProvideTimelapseRepositoryFactory {
  private OctoPrintModule_ProvideTimelapseRepositoryFactory() {
  }

  /**
   * A null result throws NullPointerException rather than being injected.
   */
  public static TimelapseRepository provideTimelapseRepository(OctoPrintModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideTimelapseRepository());
  }
}
