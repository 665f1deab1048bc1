/*
 * Turns a map from ViewModel class to ViewModel provider into a ViewModelProvider.Factory by
 * delegating to ViewModelModule.bindViewModelFactory. The static method serves callers that
 * already hold the map. The create()/get() path looks the map up from creatorsProvider on each
 * get().
 */
package de.norlevo.octoapp.help.di;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;

public final class ViewModelModule_BindViewModelFactoryFactory implements Factory<ViewModelProvider.Factory> {
  private final ViewModelModule module;

  private final Provider<Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>> creatorsProvider;

  private ViewModelModule_BindViewModelFactoryFactory(ViewModelModule module,
      Provider<Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>> creatorsProvider) {
    this.module = module;
    this.creatorsProvider = creatorsProvider;
  }

  @Override
  public ViewModelProvider.Factory get() {
    return bindViewModelFactory(module, creatorsProvider.get());
  }

  public static ViewModelModule_BindViewModelFactoryFactory create(ViewModelModule module,
      Provider<Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>> creatorsProvider) {
    return new ViewModelModule_BindViewModelFactoryFactory(module, creatorsProvider);
  }

  public static ViewModelProvider.Factory bindViewModelFactory(ViewModelModule instance,
      Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>> creators) {
    // A null from the module method throws here, so callers never receive a null factory.
    return Preconditions.checkNotNullFromProvides(instance.bindViewModelFactory(creators));
  }
}
