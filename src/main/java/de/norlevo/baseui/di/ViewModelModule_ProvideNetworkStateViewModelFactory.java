/*
 * Creates the network state view model from ViewModelModule, given the Application. Each get
 * resolves the Application from its provider, which in the component queries BaseComponent.app()
 * every time, and then rejects a null view model.
 */
package de.norlevo.baseui.di;

import android.app.Application;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ViewModelModule_ProvideNetworkStateViewModelFactory implements Factory<ViewModel> {
  private final ViewModelModule module;

  private final Provider<Application> applicationProvider;

  private ViewModelModule_ProvideNetworkStateViewModelFactory(ViewModelModule module,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public ViewModel get() {
    return provideNetworkStateViewModel(module, applicationProvider.get());
  }

  public static ViewModelModule_ProvideNetworkStateViewModelFactory create(ViewModelModule module,
      Provider<Application> applicationProvider) {
    return new ViewModelModule_ProvideNetworkStateViewModelFactory(module, applicationProvider);
  }

  public static ViewModel provideNetworkStateViewModel(ViewModelModule instance,
      Application application) {
    return Preconditions.checkNotNullFromProvides(instance.provideNetworkStateViewModel(application));
  }
}
