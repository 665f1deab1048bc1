/*
 * Hands out the ViewModel that ViewModelModule.provideEnterValueViewModel returns, calling the
 * module with no arguments on every get().
 */
package de.norlevo.baseui.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ViewModelModule_ProvideEnterValueViewModelFactory implements Factory<ViewModel> {
  private final ViewModelModule module;

  public ViewModelModule_ProvideEnterValueViewModelFactory(ViewModelModule module) {
    this.module = module;
  }

  @Override
  public ViewModel get() {
    return provideEnterValueViewModel(module);
  }

  public static ViewModelModule_ProvideEnterValueViewModelFactory create(ViewModelModule module) {
    return new ViewModelModule_ProvideEnterValueViewModelFactory(module);
  }

  public static ViewModel provideEnterValueViewModel(ViewModelModule instance) {
    // A null from the module is turned into a NullPointerException by checkNotNullFromProvides.
    return Preconditions.checkNotNullFromProvides(instance.provideEnterValueViewModel());
  }
}
