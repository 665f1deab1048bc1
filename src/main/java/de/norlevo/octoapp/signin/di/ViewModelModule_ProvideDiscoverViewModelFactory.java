/*
 * Builds the discovery ViewModel by fetching a DiscoverOctoPrintUseCase and a
 * PrinterConfigurationRepository from their providers and passing both to the module's
 * provideDiscoverViewModel. The constructor or create() only stores the module and providers;
 * nothing is fetched until get() or the static provide method runs.
 */
package de.norlevo.octoapp.signin.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository;
import de.norlevo.octoapp.base.usecase.DiscoverOctoPrintUseCase;

/**
 * Not scoped: each get() asks the module for a new ViewModel.
 */
public final class ViewModelModule_ProvideDiscoverViewModelFactory implements Factory<ViewModel> {
  private final ViewModelModule module;

  private final Provider<DiscoverOctoPrintUseCase> discoverOctoPrintUseCaseProvider;

  private final Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider;

  public ViewModelModule_ProvideDiscoverViewModelFactory(ViewModelModule module,
      Provider<DiscoverOctoPrintUseCase> discoverOctoPrintUseCaseProvider,
      Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider) {
    this.module = module;
    this.discoverOctoPrintUseCaseProvider = discoverOctoPrintUseCaseProvider;
    this.printerConfigurationRepositoryProvider = printerConfigurationRepositoryProvider;
  }

  @Override
  public ViewModel get() {
    // Fetches the use case before the repository, then calls the module; both providers are
    // queried again on every call.
    return provideDiscoverViewModel(module, discoverOctoPrintUseCaseProvider.get(), printerConfigurationRepositoryProvider.get());
  }

  public static ViewModelModule_ProvideDiscoverViewModelFactory create(ViewModelModule module,
      javax.inject.Provider<DiscoverOctoPrintUseCase> discoverOctoPrintUseCaseProvider,
      javax.inject.Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider) {
    // Wraps both plain providers into the Dagger provider type before storing them.
    return new ViewModelModule_ProvideDiscoverViewModelFactory(module, Providers.asDaggerProvider(discoverOctoPrintUseCaseProvider), Providers.asDaggerProvider(printerConfigurationRepositoryProvider));
  }

  public static ViewModelModule_ProvideDiscoverViewModelFactory create(ViewModelModule module,
      Provider<DiscoverOctoPrintUseCase> discoverOctoPrintUseCaseProvider,
      Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider) {
    // Used when both arguments are already Dagger providers, as in the sign-in component, so
    // nothing is wrapped.
    return new ViewModelModule_ProvideDiscoverViewModelFactory(module, discoverOctoPrintUseCaseProvider, printerConfigurationRepositoryProvider);
  }

  public static ViewModel provideDiscoverViewModel(ViewModelModule instance,
      DiscoverOctoPrintUseCase dopuc, PrinterConfigurationRepository octoprintRepository) {
    // Throws NullPointerException if the module returns null instead of a ViewModel.
    return Preconditions.checkNotNullFromProvides(instance.provideDiscoverViewModel(dopuc, octoprintRepository));
  }
}
