/*
 * Builds the manual API key ViewModel by getting a TestPrinterNetworkStackUseCase from its
 * provider and passing it to the module's provideManualApiKeyViewModel; construction only stores
 * the provider.
 */
package de.norlevo.octoapp.signin.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase;

/**
 * Each get() produces a new ViewModel from the module.
 */
public final class ViewModelModule_ProvideManualApiKeyViewModelFactory implements Factory<ViewModel> {
  private final ViewModelModule module;

  private final Provider<TestPrinterNetworkStackUseCase> useCaseProvider;

  public ViewModelModule_ProvideManualApiKeyViewModelFactory(ViewModelModule module,
      Provider<TestPrinterNetworkStackUseCase> useCaseProvider) {
    this.module = module;
    this.useCaseProvider = useCaseProvider;
  }

  @Override
  public ViewModel get() {
    // Queries the provider again on each call.
    return provideManualApiKeyViewModel(module, useCaseProvider.get());
  }

  public static ViewModelModule_ProvideManualApiKeyViewModelFactory create(ViewModelModule module,
      javax.inject.Provider<TestPrinterNetworkStackUseCase> useCaseProvider) {
    // Wraps a plain provider into the Dagger provider type.
    return new ViewModelModule_ProvideManualApiKeyViewModelFactory(module, Providers.asDaggerProvider(useCaseProvider));
  }

  public static ViewModelModule_ProvideManualApiKeyViewModelFactory create(ViewModelModule module,
      Provider<TestPrinterNetworkStackUseCase> useCaseProvider) {
    // Chosen when the argument is already a Dagger provider; stored unchanged.
    return new ViewModelModule_ProvideManualApiKeyViewModelFactory(module, useCaseProvider);
  }

  public static ViewModel provideManualApiKeyViewModel(ViewModelModule instance,
      TestPrinterNetworkStackUseCase tfnsuc) {
    // Throws NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideManualApiKeyViewModel(tfnsuc));
  }
}
