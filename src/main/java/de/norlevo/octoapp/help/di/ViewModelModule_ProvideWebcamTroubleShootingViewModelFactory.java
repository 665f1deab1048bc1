/*
 * Produces the webcam troubleshooting ViewModel. It resolves the printer engine provider, printer
 * configuration repository and webcam network test use case from their providers, then passes them
 * to ViewModelModule.provideWebcamTroubleShootingViewModel. create() stores the providers without
 * resolving them, so nothing is fetched until get() runs. Each get() resolves all three again and
 * calls the module anew.
 */
package de.norlevo.octoapp.help.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository;
import de.norlevo.octoapp.base.network.PrinterEngineProvider;
import de.norlevo.octoapp.base.usecase.TestWebcamNetworkStackUseCase;

public final class ViewModelModule_ProvideWebcamTroubleShootingViewModelFactory implements Factory<ViewModel> {
  private final ViewModelModule module;

  private final Provider<PrinterEngineProvider> printerEngineProvider;

  private final Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider;

  private final Provider<TestWebcamNetworkStackUseCase> testWebcamNetworkStackUseCaseProvider;

  private ViewModelModule_ProvideWebcamTroubleShootingViewModelFactory(ViewModelModule module,
      Provider<PrinterEngineProvider> printerEngineProvider,
      Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider,
      Provider<TestWebcamNetworkStackUseCase> testWebcamNetworkStackUseCaseProvider) {
    this.module = module;
    this.printerEngineProvider = printerEngineProvider;
    this.printerConfigurationRepositoryProvider = printerConfigurationRepositoryProvider;
    this.testWebcamNetworkStackUseCaseProvider = testWebcamNetworkStackUseCaseProvider;
  }

  @Override
  public ViewModel get() {
    // Dependencies are fetched in argument order: engine provider, then repository, then use case.
    // An exception from any of them stops the ViewModel from being built.
    return provideWebcamTroubleShootingViewModel(module, printerEngineProvider.get(), printerConfigurationRepositoryProvider.get(), testWebcamNetworkStackUseCaseProvider.get());
  }

  public static ViewModelModule_ProvideWebcamTroubleShootingViewModelFactory create(
      ViewModelModule module, Provider<PrinterEngineProvider> printerEngineProvider,
      Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider,
      Provider<TestWebcamNetworkStackUseCase> testWebcamNetworkStackUseCaseProvider) {
    // No argument is checked here, so a null provider only surfaces as a NullPointerException when
    // get() runs.
    return new ViewModelModule_ProvideWebcamTroubleShootingViewModelFactory(module, printerEngineProvider, printerConfigurationRepositoryProvider, testWebcamNetworkStackUseCaseProvider);
  }

  public static ViewModel provideWebcamTroubleShootingViewModel(ViewModelModule instance,
      PrinterEngineProvider printerEngineProvider,
      PrinterConfigurationRepository printerConfigurationRepository,
      TestWebcamNetworkStackUseCase testWebcamNetworkStackUseCase) {
    // A null returned by the module throws here instead of being handed out as a ViewModel.
    return Preconditions.checkNotNullFromProvides(instance.provideWebcamTroubleShootingViewModel(printerEngineProvider, printerConfigurationRepository, testWebcamNetworkStackUseCase));
  }
}
