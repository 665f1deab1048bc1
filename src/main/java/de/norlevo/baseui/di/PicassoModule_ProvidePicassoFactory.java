/*
 * Supplies a LiveData<Picasso> to Dagger by delegating to PicassoModule.providePicasso with a
 * Context, a PrinterEngineProvider and a Picasso Cache taken from three stored providers. Either
 * create overload builds the factory. get() then resolves all three dependencies and hands them to
 * the static providePicasso, which calls the module and rejects a null result.
 */
package de.norlevo.baseui.di;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import de.norlevo.octoapp.base.network.PrinterEngineProvider;

public final class PicassoModule_ProvidePicassoFactory implements Factory<LiveData<Picasso>> {
  private final PicassoModule module;

  private final Provider<Context> contextProvider;

  private final Provider<PrinterEngineProvider> printerEngineProvider;

  private final Provider<Cache> picassoCacheProvider;

  public PicassoModule_ProvidePicassoFactory(PicassoModule module, Provider<Context> contextProvider,
      Provider<PrinterEngineProvider> printerEngineProvider, Provider<Cache> picassoCacheProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.printerEngineProvider = printerEngineProvider;
    this.picassoCacheProvider = picassoCacheProvider;
  }

  @Override
  public LiveData<Picasso> get() {
    // Each call resolves the three providers anew, left to right: context, engine provider, then
    // cache. Nothing is kept between calls.
    return providePicasso(module, contextProvider.get(), printerEngineProvider.get(), picassoCacheProvider.get());
  }

  public static PicassoModule_ProvidePicassoFactory create(PicassoModule module,
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<PrinterEngineProvider> printerEngineProvider,
      javax.inject.Provider<Cache> picassoCacheProvider) {
    // Wraps each javax.inject.Provider with Providers.asDaggerProvider, so both create paths store
    // the same provider type.
    return new PicassoModule_ProvidePicassoFactory(module, Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(printerEngineProvider), Providers.asDaggerProvider(picassoCacheProvider));
  }

  public static PicassoModule_ProvidePicassoFactory create(PicassoModule module,
      Provider<Context> contextProvider, Provider<PrinterEngineProvider> printerEngineProvider,
      Provider<Cache> picassoCacheProvider) {
    return new PicassoModule_ProvidePicassoFactory(module, contextProvider, printerEngineProvider, picassoCacheProvider);
  }

  public static LiveData<Picasso> providePicasso(PicassoModule instance, Context context,
      PrinterEngineProvider printerEngineProvider, Cache picassoCache) {
    // A null return from the module raises a NullPointerException through checkNotNullFromProvides
    // instead of reaching the caller.
    return Preconditions.checkNotNullFromProvides(instance.providePicasso(context, printerEngineProvider, picassoCache));
  }
}
