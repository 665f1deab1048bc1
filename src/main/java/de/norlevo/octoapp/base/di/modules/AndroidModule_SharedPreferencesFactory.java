/*
 * Adapts AndroidModule.sharedPreferences to Dagger's Factory: create keeps the module and a
 * Context provider, and get() passes a newly fetched Context with the module to the static method,
 * which makes the call and null-checks it. The static method also serves callers that already hold
 * a Context and need no factory.
 */
package de.norlevo.octoapp.base.di.modules;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies the SharedPreferences of AndroidModule for the Context its provider returns on each
 * get().
 */
public final class AndroidModule_SharedPreferencesFactory implements Factory<SharedPreferences> {
  private final AndroidModule module;

  private final Provider<Context> contextProvider;

  /**
   * Private, so instances come only through create.
   */
  private AndroidModule_SharedPreferencesFactory(AndroidModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    return sharedPreferences(module, contextProvider.get());
  }

  public static AndroidModule_SharedPreferencesFactory create(AndroidModule module,
      Provider<Context> contextProvider) {
    return new AndroidModule_SharedPreferencesFactory(module, contextProvider);
  }

  /**
   * A null result throws NullPointerException here.
   */
  public static SharedPreferences sharedPreferences(AndroidModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.sharedPreferences(context));
  }
}
