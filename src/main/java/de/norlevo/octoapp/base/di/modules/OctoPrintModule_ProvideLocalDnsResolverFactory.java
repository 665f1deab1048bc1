/*
 * Supplies the CachedDns returned by OctoPrintModule.provideLocalDnsResolver. get calls the static
 * method, which invokes the module and null-checks through checkNotNullFromProvides. The method
 * name and the bound type differ, so look up the module method by its provide name.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.network.CachedDns;

public final class OctoPrintModule_ProvideLocalDnsResolverFactory implements Factory<CachedDns> {
  private final OctoPrintModule module;

  private OctoPrintModule_ProvideLocalDnsResolverFactory(OctoPrintModule module) {
    this.module = module;
  }

  @Override
  public CachedDns get() {
    return provideLocalDnsResolver(module);
  }

  public static OctoPrintModule_ProvideLocalDnsResolverFactory create(OctoPrintModule module) {
    return new OctoPrintModule_ProvideLocalDnsResolverFactory(module);
  }

  public static CachedDns provideLocalDnsResolver(OctoPrintModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideLocalDnsResolver());
  }
}
