/*
 * Adapts AndroidModule.provideApp to Dagger's Factory interface. get forwards to the static
 * provideApp, which calls the module and passes the result through checkNotNullFromProvides, so a
 * null Application fails with an exception where it is provided.
 */
package de.norlevo.octoapp.base.di.modules;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AndroidModule_ProvideAppFactory implements Factory<Application> {
  private final AndroidModule module;

  private AndroidModule_ProvideAppFactory(AndroidModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return provideApp(module);
  }

  public static AndroidModule_ProvideAppFactory create(AndroidModule module) {
    return new AndroidModule_ProvideAppFactory(module);
  }

  public static Application provideApp(AndroidModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideApp());
  }
}
