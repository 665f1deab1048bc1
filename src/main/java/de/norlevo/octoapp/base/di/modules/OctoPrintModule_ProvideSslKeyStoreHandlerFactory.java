package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.network.SslKeyStoreHandler;

/**
 * Supplies the SslKeyStoreHandler of OctoPrintModule, asking the module on every call.
 */
public final class OctoPrintModule_ProvideSslKeyStoreHandlerFactory {
  private OctoPrintModule_ProvideSslKeyStoreHandlerFactory() {
  }

  /**
   * A null result throws NullPointerException rather than being injected.
   */
  public static SslKeyStoreHandler provideSslKeyStoreHandler(OctoPrintModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideSslKeyStoreHandler());
  }
}
