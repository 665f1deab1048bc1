/*
 * Supplies the Picasso cache by calling PicassoModule.providePicassoCache on each get and
 * rejecting a null result. The component wraps it in DoubleCheck, so the module method runs once
 * per component.
 */
package de.norlevo.baseui.di;

import com.squareup.picasso.Cache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PicassoModule_ProvidePicassoCacheFactory implements Factory<Cache> {
  private final PicassoModule module;

  private PicassoModule_ProvidePicassoCacheFactory(PicassoModule module) {
    this.module = module;
  }

  @Override
  public Cache get() {
    return providePicassoCache(module);
  }

  public static PicassoModule_ProvidePicassoCacheFactory create(PicassoModule module) {
    return new PicassoModule_ProvidePicassoCacheFactory(module);
  }

  public static Cache providePicassoCache(PicassoModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providePicassoCache());
  }
}
