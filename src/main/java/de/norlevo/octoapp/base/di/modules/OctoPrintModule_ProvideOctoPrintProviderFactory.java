/*
 * Provides PrinterEngineProvider using OctoPrintModule.provideOctoPrintProvider; the bound type
 * and the module method name differ. get forwards to the static provideOctoPrintProvider, which
 * calls the module and runs checkNotNullFromProvides, so a null result throws instead of being
 * injected.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.network.PrinterEngineProvider;

public final class OctoPrintModule_ProvideOctoPrintProviderFactory implements Factory<PrinterEngineProvider> {
  private final OctoPrintModule module;

  private OctoPrintModule_ProvideOctoPrintProviderFactory(OctoPrintModule module) {
    this.module = module;
  }

  @Override
  public PrinterEngineProvider get() {
    return provideOctoPrintProvider(module);
  }

  public static OctoPrintModule_ProvideOctoPrintProviderFactory create(OctoPrintModule module) {
    return new OctoPrintModule_ProvideOctoPrintProviderFactory(module);
  }

  public static PrinterEngineProvider provideOctoPrintProvider(OctoPrintModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideOctoPrintProvider());
  }
}
