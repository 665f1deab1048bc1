/*
 * Builds the probe ViewModel by fetching a TestPrinterNetworkStackUseCase and a
 * PrinterConfigurationRepository from their providers and passing both to the module's
 * provideProbeOctoPrintViewModel. The constructor and create() only store the module and
 * providers; the dependencies are fetched when get() runs.
 */
package de.norlevo.octoapp.signin.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository;
import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase;

/**
 * Not scoped: each get() calls the module again and returns what it builds.
 */
public final class ViewModelModule_ProvideProbeOctoPrintViewModelFactory implements Factory<ViewModel> {
  private final ViewModelModule module;

  private final Provider<TestPrinterNetworkStackUseCase> useCaseProvider;

  private final Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider;

  public ViewModelModule_ProvideProbeOctoPrintViewModelFactory(ViewModelModule module,
      Provider<TestPrinterNetworkStackUseCase> useCaseProvider,
      Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider) {
    this.module = module;
    this.useCaseProvider = useCaseProvider;
    this.printerConfigurationRepositoryProvider = printerConfigurationRepositoryProvider;
  }

  @Override
  public ViewModel get() {
    // Fetches the use case first, then the repository, on every call.
    return provideProbeOctoPrintViewModel(module, useCaseProvider.get(), printerConfigurationRepositoryProvider.get());
  }

  public static ViewModelModule_ProvideProbeOctoPrintViewModelFactory create(ViewModelModule module,
      javax.inject.Provider<TestPrinterNetworkStackUseCase> useCaseProvider,
      javax.inject.Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider) {
    // Wraps both plain providers into the Dagger provider type.
    return new ViewModelModule_ProvideProbeOctoPrintViewModelFactory(module, Providers.asDaggerProvider(useCaseProvider), Providers.asDaggerProvider(printerConfigurationRepositoryProvider));
  }

  public static ViewModelModule_ProvideProbeOctoPrintViewModelFactory create(ViewModelModule module,
      Provider<TestPrinterNetworkStackUseCase> useCaseProvider,
      Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider) {
    // Chosen when both arguments already have the Dagger provider type; stores them as given.
    return new ViewModelModule_ProvideProbeOctoPrintViewModelFactory(module, useCaseProvider, printerConfigurationRepositoryProvider);
  }

  public static ViewModel provideProbeOctoPrintViewModel(ViewModelModule instance,
      TestPrinterNetworkStackUseCase tfnsuc, PrinterConfigurationRepository octoprintRepository) {
    // Throws NullPointerException if the module returns null instead of a ViewModel.
    return Preconditions.checkNotNullFromProvides(instance.provideProbeOctoPrintViewModel(tfnsuc, octoprintRepository));
  }
}
