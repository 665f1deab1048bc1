/*
 * Turns a map from view model class to provider into a BaseViewModelFactory via
 * ViewModelModule.bindViewModelFactory, rejecting a null result. The component calls the static
 * bindViewModelFactory directly with a freshly built map instead of instantiating this factory.
 * get resolves the map again on each call and asks the module anew.
 */
package de.norlevo.baseui.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.norlevo.baseui.BaseViewModelFactory;

import java.util.Map;

public final class ViewModelModule_BindViewModelFactoryFactory implements Factory<BaseViewModelFactory> {
  private final ViewModelModule module;

  /**
   * Map values are providers rather than view models, so the resulting factory can create each
   * view model on demand.
   */
  private final Provider<Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>> creatorsProvider;

  private ViewModelModule_BindViewModelFactoryFactory(ViewModelModule module,
      Provider<Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>> creatorsProvider) {
    this.module = module;
    this.creatorsProvider = creatorsProvider;
  }

  @Override
  public BaseViewModelFactory get() {
    return bindViewModelFactory(module, creatorsProvider.get());
  }

  public static ViewModelModule_BindViewModelFactoryFactory create(ViewModelModule module,
      Provider<Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>> creatorsProvider) {
    return new ViewModelModule_BindViewModelFactoryFactory(module, creatorsProvider);
  }

  public static BaseViewModelFactory bindViewModelFactory(ViewModelModule instance,
      Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>> creators) {
    return Preconditions.checkNotNullFromProvides(instance.bindViewModelFactory(creators));
  }
}
