/*
 * Holds only a static call that fetches the TemperatureDataRepository from a given
 * OctoPrintModule; the class is never instantiated.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.repository.TemperatureDataRepository;

/**
 * Supplies the TemperatureDataRepository of OctoPrintModule, asking the module on every call.
 */
public final class OctoPrintModule_ProvideTemperatureDataRepositoryFactory {
  private OctoPrintModule_ProvideTemperatureDataRepositoryFactory() {
  }

  public static TemperatureDataRepository provideTemperatureDataRepository(OctoPrintModule instance) {
    // A null from the module's method is not passed on: the check throws a NullPointerException
    // instead.
    return Preconditions.checkNotNullFromProvides(instance.provideTemperatureDataRepository());
  }
}
