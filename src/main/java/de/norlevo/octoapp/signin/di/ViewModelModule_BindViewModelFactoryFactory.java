/*
 * Turns the map from ViewModel class to provider into a ViewModelProvider.Factory by calling the
 * module's bindViewModelFactory, either directly through the static method or lazily through
 * get().
 */
package de.norlevo.octoapp.signin.di;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import java.util.Map;

public final class ViewModelModule_BindViewModelFactoryFactory implements Factory<ViewModelProvider.Factory> {
  private final ViewModelModule module;

  private final Provider<Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>> creatorsProvider;

  public ViewModelModule_BindViewModelFactoryFactory(ViewModelModule module,
      Provider<Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>> creatorsProvider) {
    this.module = module;
    this.creatorsProvider = creatorsProvider;
  }

  @Override
  public ViewModelProvider.Factory get() {
    // Reads the map from creatorsProvider on each call, so every get() can return a new factory.
    return bindViewModelFactory(module, creatorsProvider.get());
  }

  public static ViewModelModule_BindViewModelFactoryFactory create(ViewModelModule module,
      javax.inject.Provider<Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>> creatorsProvider) {
    // Wraps a plain javax.inject.Provider so the field always holds the Dagger provider type.
    return new ViewModelModule_BindViewModelFactoryFactory(module, Providers.asDaggerProvider(creatorsProvider));
  }

  public static ViewModelModule_BindViewModelFactoryFactory create(ViewModelModule module,
      Provider<Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>> creatorsProvider) {
    // Takes a Dagger provider as is; Java picks this overload when the argument already has that
    // type.
    return new ViewModelModule_BindViewModelFactoryFactory(module, creatorsProvider);
  }

  public static ViewModelProvider.Factory bindViewModelFactory(ViewModelModule instance,
      Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>> creators) {
    // Throws NullPointerException if the module returns a null factory.
    return Preconditions.checkNotNullFromProvides(instance.bindViewModelFactory(creators));
  }
}
