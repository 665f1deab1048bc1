package de.norlevo.baseui.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Produces the purchase view model from ViewModelModule alone, with no other inputs. Each get
 * calls the module again and throws if it returns null.
 */
public final class ViewModelModule_ProvidePurchaseViewModelFactory implements Factory<ViewModel> {
  private final ViewModelModule module;

  private ViewModelModule_ProvidePurchaseViewModelFactory(ViewModelModule module) {
    this.module = module;
  }

  @Override
  public ViewModel get() {
    return providePurchaseViewModel(module);
  }

  public static ViewModelModule_ProvidePurchaseViewModelFactory create(ViewModelModule module) {
    return new ViewModelModule_ProvidePurchaseViewModelFactory(module);
  }

  public static ViewModel providePurchaseViewModel(ViewModelModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providePurchaseViewModel());
  }
}
