/*
 * Builds the Picasso instance from PicassoModule, pulling a Context and a Cache from their
 * providers only when get is called. The Context lookup against BaseComponent is therefore
 * deferred until Picasso is first requested. A null from the module raises an exception.
 */
package de.norlevo.baseui.di;

import android.content.Context;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class PicassoModule_ProvidePublicPicassoFactory implements Factory<Picasso> {
  private final PicassoModule module;

  private final Provider<Context> contextProvider;

  private final Provider<Cache> picassoCacheProvider;

  private PicassoModule_ProvidePublicPicassoFactory(PicassoModule module,
      Provider<Context> contextProvider, Provider<Cache> picassoCacheProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.picassoCacheProvider = picassoCacheProvider;
  }

  @Override
  public Picasso get() {
    // Arguments are evaluated left to right, so the context is fetched first. If that lookup
    // throws, the cache provider is never touched.
    return providePublicPicasso(module, contextProvider.get(), picassoCacheProvider.get());
  }

  public static PicassoModule_ProvidePublicPicassoFactory create(PicassoModule module,
      Provider<Context> contextProvider, Provider<Cache> picassoCacheProvider) {
    return new PicassoModule_ProvidePublicPicassoFactory(module, contextProvider, picassoCacheProvider);
  }

  public static Picasso providePublicPicasso(PicassoModule instance, Context context, Cache cache) {
    return Preconditions.checkNotNullFromProvides(instance.providePublicPicasso(context, cache));
  }
}
