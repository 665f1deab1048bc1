/*
 * Holds only a static call that returns the ControlsPreferencesRepository built by the module's
 * provideWidgetPreferencesRepository method.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.repository.ControlsPreferencesRepository;

/**
 * Supplies the ControlsPreferencesRepository of OctoPrintModule, asking the module on every call.
 */
public final class OctoPrintModule_ProvideWidgetPreferencesRepositoryFactory {
  private OctoPrintModule_ProvideWidgetPreferencesRepositoryFactory() {
  }

  public static ControlsPreferencesRepository provideWidgetPreferencesRepository(OctoPrintModule instance) {
    // The module's result is checked, so a null provision throws a NullPointerException here
    // rather than reaching callers.
    return Preconditions.checkNotNullFromProvides(instance.provideWidgetPreferencesRepository());
  }
}
