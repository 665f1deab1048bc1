/*
 * Builds the sign-in dependency graph with Dagger. A Builder collects a ViewModelModule and a
 * BaseComponent, and build() hands both to SignInComponentImpl, whose constructor wires all
 * providers once. Each use case and repository comes from the BaseComponent through a small
 * Provider class, and those providers feed the four per-ViewModel factories. viewModelFactory()
 * maps each ViewModel class to its factory and passes the map to the module, so a ViewModel is
 * built only when the returned factory asks its provider for one. No provider in this file stores
 * what it returns; every get() calls through again.
 */
package de.norlevo.octoapp.signin.di;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.common.collect.ImmutableMap;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.norlevo.octoapp.base.data.repository.NotificationIdRepository;
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository;
import de.norlevo.octoapp.base.di.BaseComponent;
import de.norlevo.octoapp.base.usecase.DiscoverOctoPrintUseCase;
import de.norlevo.octoapp.base.usecase.OpenOctoprintWebUseCase;
import de.norlevo.octoapp.base.usecase.RequestApiAccessUseCase;
import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase;
import de.norlevo.octoapp.signin.access.RequestAccessViewModel;
import de.norlevo.octoapp.signin.apikey.ManualApiKeyViewModel;
import de.norlevo.octoapp.signin.discover.DiscoverViewModel;
import de.norlevo.octoapp.signin.probe.ProbePrinterViewModel;

import java.util.Map;

public final class DaggerSignInComponent {
  /**
   * Not instantiable; the only way in is the static builder().
   */
  private DaggerSignInComponent() {
  }

  /**
   * Each call returns a new Builder with both fields unset, so builders never share state.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    /**
     * Optional; stays null unless set, and build() then creates a default ViewModelModule.
     */
    private ViewModelModule viewModelModule;

    /**
     * Required; build() fails if this is still null.
     */
    private BaseComponent baseComponent;

    private Builder() {
    }

    public Builder viewModelModule(ViewModelModule viewModelModule) {
      // checkNotNull throws NullPointerException right away on null, so passing null cannot select
      // the default module; leave the call out instead.
      this.viewModelModule = Preconditions.checkNotNull(viewModelModule);
      return this;
    }

    public Builder baseComponent(BaseComponent baseComponent) {
      // Same null rule as the module setter; returns this so calls can be chained.
      this.baseComponent = Preconditions.checkNotNull(baseComponent);
      return this;
    }

    /**
     * Example: builder().baseComponent(b).build() finds viewModelModule null, creates a new one,
     * passes the check on b and returns a SignInComponentImpl over both.
     */
    public SignInComponent build() {
      if (viewModelModule == null) {
        this.viewModelModule = new ViewModelModule();
      }
      // Throws IllegalStateException if baseComponent() was never called, before any wiring is
      // attempted.
      Preconditions.checkBuilderRequirement(baseComponent, BaseComponent.class);
      return new SignInComponentImpl(viewModelModule, baseComponent);
    }
  }

  /**
   * Holds the wired providers; the module and base component passed in stay fixed for the
   * component's lifetime.
   */
  private static final class SignInComponentImpl implements SignInComponent {
    private final ViewModelModule viewModelModule;

    private final BaseComponent baseComponent;

    private final SignInComponentImpl signInComponentImpl = this;

    /**
     * Provider fields are assigned only in initialize(), which runs inside the constructor, so no
     * public method sees them null.
     */
    private Provider<DiscoverOctoPrintUseCase> discoverOctoPrintUseCaseProvider;

    private Provider<PrinterConfigurationRepository> octoPrintRepositoryProvider;

    private Provider<ViewModel> provideDiscoverViewModelProvider;

    private Provider<TestPrinterNetworkStackUseCase> testFullNetworkStackUseCaseProvider;

    private Provider<ViewModel> provideManualApiKeyViewModelProvider;

    private Provider<ViewModel> provideProbeOctoPrintViewModelProvider;

    private Provider<RequestApiAccessUseCase> requestApiAccessUseCaseProvider;

    private Provider<OpenOctoprintWebUseCase> openOctoPrintWebUseCaseProvider;

    private Provider<NotificationIdRepository> notificationIdRepositoryProvider;

    private Provider<ViewModel> provideRequestAccessViewModelProvider;

    private SignInComponentImpl(ViewModelModule viewModelModuleParam,
        BaseComponent baseComponentParam) {
      this.viewModelModule = viewModelModuleParam;
      this.baseComponent = baseComponentParam;
      // Runs last so every provider field is set before the object can be used.
      initialize(viewModelModuleParam, baseComponentParam);
    }

    @SuppressWarnings("unchecked")
    private Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>> mapOfClassOfAndProviderOfViewModel(
        ) {
      // A new map is built on every call, with four distinct keys. ImmutableMap.of throws on
      // duplicate keys or null values, so a provider field left unassigned by initialize() would
      // fail here.
      return ImmutableMap.<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>of(DiscoverViewModel.class, provideDiscoverViewModelProvider, ProbePrinterViewModel.class, provideProbeOctoPrintViewModelProvider, ManualApiKeyViewModel.class, provideManualApiKeyViewModelProvider, RequestAccessViewModel.class, provideRequestAccessViewModelProvider);
    }

    /**
     * Order matters: create() stores the provider value passed at that moment, so each use-case
     * provider must be assigned before the factory that takes it. The repository provider is
     * shared by the discover and probe factories, and the network-stack provider by the probe and
     * manual-key factories.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ViewModelModule viewModelModuleParam,
        final BaseComponent baseComponentParam) {
      this.discoverOctoPrintUseCaseProvider = new DiscoverOctoPrintUseCaseProvider(baseComponentParam);
      this.octoPrintRepositoryProvider = new OctoPrintRepositoryProvider(baseComponentParam);
      // The fields are dagger.internal.Provider, so Java picks the create overload for that type
      // and the providers are stored without wrapping.
      this.provideDiscoverViewModelProvider = ViewModelModule_ProvideDiscoverViewModelFactory.create(viewModelModuleParam, discoverOctoPrintUseCaseProvider, octoPrintRepositoryProvider);
      this.testFullNetworkStackUseCaseProvider = new TestFullNetworkStackUseCaseProvider(baseComponentParam);
      this.provideProbeOctoPrintViewModelProvider = ViewModelModule_ProvideProbeOctoPrintViewModelFactory.create(viewModelModuleParam, testFullNetworkStackUseCaseProvider, octoPrintRepositoryProvider);
      this.provideManualApiKeyViewModelProvider = ViewModelModule_ProvideManualApiKeyViewModelFactory.create(viewModelModuleParam, testFullNetworkStackUseCaseProvider);
      this.requestApiAccessUseCaseProvider = new RequestApiAccessUseCaseProvider(baseComponentParam);
      this.openOctoPrintWebUseCaseProvider = new OpenOctoPrintWebUseCaseProvider(baseComponentParam);
      this.notificationIdRepositoryProvider = new NotificationIdRepositoryProvider(baseComponentParam);
      this.provideRequestAccessViewModelProvider = ViewModelModule_ProvideRequestAccessViewModelFactory.create(viewModelModuleParam, requestApiAccessUseCaseProvider, openOctoPrintWebUseCaseProvider, notificationIdRepositoryProvider);
    }

    @Override
    public ViewModelProvider.Factory viewModelFactory() {
      // Each call builds a new map and asks the module for a new factory; bindViewModelFactory
      // rejects a null result.
      return ViewModelModule_BindViewModelFactoryFactory.bindViewModelFactory(viewModelModule, mapOfClassOfAndProviderOfViewModel());
    }

    @Override
    public PrinterConfigurationRepository octoprintRepository() {
      // Reads the base component directly, not through OctoPrintRepositoryProvider; throws
      // NullPointerException if the base component returns null.
      return Preconditions.checkNotNullFromComponent(baseComponent.octoPrintRepository());
    }

    /**
     * Like the other provider classes below, get() calls the base component on every request and
     * throws NullPointerException if it returns null.
     */
    private static final class RequestApiAccessUseCaseProvider implements Provider<RequestApiAccessUseCase> {
      private final BaseComponent baseComponentParam;

      RequestApiAccessUseCaseProvider(BaseComponent baseComponentParam) {
        this.baseComponentParam = baseComponentParam;
      }

      @Override
      public RequestApiAccessUseCase get() {
        return Preconditions.checkNotNullFromComponent(baseComponentParam.requestApiAccessUseCase());
      }
    }

    /**
     * Shared by the probe and manual-key factories, so both reach the same base-component method.
     */
    private static final class TestFullNetworkStackUseCaseProvider implements Provider<TestPrinterNetworkStackUseCase> {
      private final BaseComponent baseComponentParam;

      TestFullNetworkStackUseCaseProvider(BaseComponent baseComponentParam) {
        this.baseComponentParam = baseComponentParam;
      }

      @Override
      public TestPrinterNetworkStackUseCase get() {
        return Preconditions.checkNotNullFromComponent(baseComponentParam.testPrinterNetworkStackUseCase());
      }
    }

    /**
     * Shared by the discover and probe factories.
     */
    private static final class OctoPrintRepositoryProvider implements Provider<PrinterConfigurationRepository> {
      private final BaseComponent baseComponentParam;

      OctoPrintRepositoryProvider(BaseComponent baseComponentParam) {
        this.baseComponentParam = baseComponentParam;
      }

      @Override
      public PrinterConfigurationRepository get() {
        return Preconditions.checkNotNullFromComponent(baseComponentParam.octoPrintRepository());
      }
    }

    /**
     * Used only by the request-access factory.
     */
    private static final class NotificationIdRepositoryProvider implements Provider<NotificationIdRepository> {
      private final BaseComponent baseComponentParam;

      NotificationIdRepositoryProvider(BaseComponent baseComponentParam) {
        this.baseComponentParam = baseComponentParam;
      }

      @Override
      public NotificationIdRepository get() {
        return Preconditions.checkNotNullFromComponent(baseComponentParam.notificationIdRepository());
      }
    }

    /**
     * Used only by the request-access factory.
     */
    private static final class OpenOctoPrintWebUseCaseProvider implements Provider<OpenOctoprintWebUseCase> {
      private final BaseComponent baseComponentParam;

      OpenOctoPrintWebUseCaseProvider(BaseComponent baseComponentParam) {
        this.baseComponentParam = baseComponentParam;
      }

      @Override
      public OpenOctoprintWebUseCase get() {
        return Preconditions.checkNotNullFromComponent(baseComponentParam.openOctoPrintWebUseCase());
      }
    }

    /**
     * Used only by the discover factory.
     */
    private static final class DiscoverOctoPrintUseCaseProvider implements Provider<DiscoverOctoPrintUseCase> {
      private final BaseComponent baseComponentParam;

      DiscoverOctoPrintUseCaseProvider(BaseComponent baseComponentParam) {
        this.baseComponentParam = baseComponentParam;
      }

      @Override
      public DiscoverOctoPrintUseCase get() {
        return Preconditions.checkNotNullFromComponent(baseComponentParam.discoverOctoPrintUseCase());
      }
    }
  }
}
