/*
 * Builds the dependency graph for the help screens. A Builder collects a ViewModelModule and a
 * required BaseComponent. HelpComponentImpl then wires three providers that fetch the printer
 * engine provider, the printer configuration repository and the webcam network test use case from
 * BaseComponent. Those providers feed a factory for WebcamTroubleShootingViewModel, which is
 * placed in a one-entry map from class to provider. viewModelFactory() passes that map to the
 * module to get a ViewModelProvider.Factory.
 */
package de.norlevo.octoapp.help.di;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.common.collect.ImmutableMap;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository;
import de.norlevo.octoapp.base.di.BaseComponent;
import de.norlevo.octoapp.base.network.PrinterEngineProvider;
import de.norlevo.octoapp.base.usecase.TestWebcamNetworkStackUseCase;
import de.norlevo.octoapp.help.troubleshoot.WebcamTroubleShootingViewModel;

import java.util.Map;

public final class DaggerHelpComponent {
  private DaggerHelpComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  private static final class HelpComponentImpl implements HelpComponent {
    private final ViewModelModule viewModelModule;

    private final HelpComponentImpl helpComponentImpl = this;

    Provider<PrinterEngineProvider> octoPrintProvider;

    Provider<PrinterConfigurationRepository> octoPrintRepositoryProvider;

    Provider<TestWebcamNetworkStackUseCase> testWebcamNetworkStackUseCaseProvider;

    Provider<ViewModel> provideWebcamTroubleShootingViewModelProvider;

    HelpComponentImpl(ViewModelModule viewModelModule, BaseComponent baseComponent) {
      this.viewModelModule = viewModelModule;
      // The providers are assigned here, in the constructor, so they are already set when
      // viewModelFactory() builds its map.
      initialize(viewModelModule, baseComponent);

    }

    Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>> mapOfClassOfAndProviderOfViewModel(
        ) {
      // The raw cast lets the dagger Provider serve as a javax.inject.Provider map value; a new
      // one-entry map is built on every call.
      return ImmutableMap.<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>of(WebcamTroubleShootingViewModel.class, (javax.inject.Provider) provideWebcamTroubleShootingViewModelProvider);
    }

    private void initialize(final ViewModelModule viewModelModule,
        final BaseComponent baseComponent) {
      this.octoPrintProvider = new OctoPrintProviderProvider(baseComponent);
      this.octoPrintRepositoryProvider = new OctoPrintRepositoryProvider(baseComponent);
      this.testWebcamNetworkStackUseCaseProvider = new TestWebcamNetworkStackUseCaseProvider(baseComponent);
      // The three providers above must be assigned first, because create() keeps the references it
      // is given at this moment; a provider still null here would be stored and fail only when
      // get() runs.
      this.provideWebcamTroubleShootingViewModelProvider = ViewModelModule_ProvideWebcamTroubleShootingViewModelFactory.create(viewModelModule, octoPrintProvider, octoPrintRepositoryProvider, testWebcamNetworkStackUseCaseProvider);
    }

    @Override
    public ViewModelProvider.Factory viewModelFactory() {
      // Each call asks the module for a factory again, handing it a freshly built map, so calls do
      // not share one factory instance.
      return ViewModelModule_BindViewModelFactoryFactory.bindViewModelFactory(viewModelModule, mapOfClassOfAndProviderOfViewModel());
    }

    private static final class TestWebcamNetworkStackUseCaseProvider implements Provider<TestWebcamNetworkStackUseCase> {
      private final BaseComponent baseComponent;

      TestWebcamNetworkStackUseCaseProvider(BaseComponent baseComponent) {
        this.baseComponent = baseComponent;
      }

      @Override
      public TestWebcamNetworkStackUseCase get() {
        // BaseComponent is asked again on every get() with no caching here, and a null result
        // throws instead of being passed to the ViewModel factory.
        return Preconditions.checkNotNullFromComponent(baseComponent.testWebcamNetworkStackUseCase());
      }
    }

    private static final class OctoPrintRepositoryProvider implements Provider<PrinterConfigurationRepository> {
      private final BaseComponent baseComponent;

      OctoPrintRepositoryProvider(BaseComponent baseComponent) {
        this.baseComponent = baseComponent;
      }

      @Override
      public PrinterConfigurationRepository get() {
        return Preconditions.checkNotNullFromComponent(baseComponent.octoPrintRepository());
      }
    }

    private static final class OctoPrintProviderProvider implements Provider<PrinterEngineProvider> {
      private final BaseComponent baseComponent;

      OctoPrintProviderProvider(BaseComponent baseComponent) {
        this.baseComponent = baseComponent;
      }

      @Override
      public PrinterEngineProvider get() {
        return Preconditions.checkNotNullFromComponent(baseComponent.octoPrintProvider());
      }
    }
  }

  public static final class Builder {
    private ViewModelModule viewModelModule;

    private BaseComponent baseComponent;

    private Builder() {
    }

    public Builder viewModelModule(ViewModelModule viewModelModule) {
      // Null is rejected as soon as it is passed, rather than later in build().
      this.viewModelModule = Preconditions.checkNotNull(viewModelModule);
      return this;
    }

    public Builder baseComponent(BaseComponent baseComponent) {
      this.baseComponent = Preconditions.checkNotNull(baseComponent);
      return this;
    }

    public HelpComponent build() {
      // An unset module is replaced by a default instance, whereas baseComponent has no default
      // and must be supplied.
      if (viewModelModule == null) {
        this.viewModelModule = new ViewModelModule();
      }
      // build() throws here if baseComponent(...) was never called, so HelpComponentImpl never
      // receives a null component.
      Preconditions.checkBuilderRequirement(baseComponent, BaseComponent.class);
      return new HelpComponentImpl(viewModelModule, baseComponent);
    }
  }
}
