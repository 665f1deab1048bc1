/*
 * Produces OctoPreferences through AndroidModule.provideOctoPreferences for injection. get takes a
 * SharedPreferences from the provider supplied to create. It hands that value, with the module, to
 * the static provideOctoPreferences, which rejects a null result via checkNotNullFromProvides.
 */
package de.norlevo.octoapp.base.di.modules;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.norlevo.octoapp.base.OctoPreferences;

public final class AndroidModule_ProvideOctoPreferencesFactory implements Factory<OctoPreferences> {
  private final AndroidModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private AndroidModule_ProvideOctoPreferencesFactory(AndroidModule module,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public OctoPreferences get() {
    return provideOctoPreferences(module, sharedPreferencesProvider.get());
  }

  public static AndroidModule_ProvideOctoPreferencesFactory create(AndroidModule module,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new AndroidModule_ProvideOctoPreferencesFactory(module, sharedPreferencesProvider);
  }

  /**
   * Static so callers that already hold a SharedPreferences can use the module without building a
   * factory.
   */
  public static OctoPreferences provideOctoPreferences(AndroidModule instance,
      SharedPreferences sharedPreferences) {
    return Preconditions.checkNotNullFromProvides(instance.provideOctoPreferences(sharedPreferences));
  }
}
