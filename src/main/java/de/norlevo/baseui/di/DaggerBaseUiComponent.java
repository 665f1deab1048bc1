/*
 * Builds the object graph for the base UI layer. A builder collects two modules and a required
 * BaseComponent, and the component then wires providers that fetch app-wide objects from
 * BaseComponent and pass them into module factory methods. View models are reached through a map
 * from class to provider, which a BaseViewModelFactory consults. Picasso and its cache are each
 * created once per component. initialize must assign the providers in dependency order, because
 * each factory keeps the provider objects it was handed when it was created.
 */
package de.norlevo.baseui.di;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.norlevo.baseui.BaseViewModelFactory;
import de.norlevo.baseui.common.NetworkStateViewModel;
import de.norlevo.baseui.common.feedback.SendFeedbackViewModel;
import de.norlevo.baseui.purchase.PurchaseViewModel;
import de.norlevo.baseui.usecase.OpenEmailClientForFeedbackUseCase;
import de.norlevo.baseui.usecase.OpenEmailClientForFeedbackUseCase_Factory;
import de.norlevo.octoapp.base.data.repository.NotificationIdRepository;
import de.norlevo.octoapp.base.di.BaseComponent;
import de.norlevo.octoapp.base.di.modules.FileModule;
import de.norlevo.octoapp.base.usecase.CreateBugReportUseCase;

import java.util.Map;

public final class DaggerBaseUiComponent {
  private DaggerBaseUiComponent() {
  }

  /**
   * Returns a new builder. Builders share nothing, so each component built has its own Picasso and
   * cache.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ViewModelModule viewModelModule;

    private PicassoModule picassoModule;

    private BaseComponent baseComponent;

    private Builder() {
    }

    /**
     * Optional: a null argument throws at once, and build() substitutes a default module if this
     * is never called.
     */
    public Builder viewModelModule(ViewModelModule viewModelModule) {
      this.viewModelModule = Preconditions.checkNotNull(viewModelModule);
      return this;
    }

    public Builder picassoModule(PicassoModule picassoModule) {
      this.picassoModule = Preconditions.checkNotNull(picassoModule);
      return this;
    }

    /**
     * Required: every app-wide dependency such as context, app, file factory, notification ids and
     * bug reports is read from this component, so build() fails without it.
     */
    public Builder baseComponent(BaseComponent baseComponent) {
      this.baseComponent = Preconditions.checkNotNull(baseComponent);
      return this;
    }

    /**
     * Module instances stay in the builder fields, so calling build twice reuses the same modules
     * but yields two separate components with separate Picasso singletons.
     */
    public BaseUiComponent build() {
      if (viewModelModule == null) {
        this.viewModelModule = new ViewModelModule();
      }
      if (picassoModule == null) {
        this.picassoModule = new PicassoModule();
      }
      // Throws IllegalStateException naming BaseComponent when baseComponent was never set.
      Preconditions.checkBuilderRequirement(baseComponent, BaseComponent.class);
      return new BaseUiComponentImpl(viewModelModule, picassoModule, baseComponent);
    }
  }

  private static final class BaseUiComponentImpl implements BaseUiComponent {
    private final BaseComponent baseComponent;

    private final ViewModelModule viewModelModule;

    private final BaseUiComponentImpl baseUiComponentImpl = this;

    /**
     * The provider fields are assigned once in initialize and stay null until the constructor has
     * run it.
     */
    Provider<FileModule.PublicFileFactory> publicFileFactoryProvider;

    Provider<NotificationIdRepository> notificationIdRepositoryProvider;

    Provider<OpenEmailClientForFeedbackUseCase> openEmailClientForFeedbackUseCaseProvider;

    Provider<CreateBugReportUseCase> createBugReportUseCaseProvider;

    Provider<ViewModel> provideSendFeedbackViewModelProvider;

    Provider<ViewModel> providePurchaseViewModelProvider;

    Provider<Application> appProvider;

    Provider<ViewModel> provideNetworkStateViewModelProvider;

    Provider<Context> contextProvider;

    Provider<Cache> providePicassoCacheProvider;

    Provider<Picasso> providePublicPicassoProvider;

    /**
     * The modules and BaseComponent are stored before initialize because viewModelFactory() and
     * openEmailClientForFeedbackUseCase() read them on every later call.
     */
    BaseUiComponentImpl(ViewModelModule viewModelModuleParam,
        PicassoModule picassoModuleParam, BaseComponent baseComponentParam) {
      this.viewModelModule = viewModelModuleParam;
      this.baseComponent = baseComponentParam;
      initialize(viewModelModuleParam, picassoModuleParam, baseComponentParam);

    }

    /**
     * Builds a new immutable map on every call with exactly three keys. None of its providers is
     * memoized here, so each lookup asks the module again for a view model.
     */
    Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>> mapOfClassOfAndProviderOfViewModel() {
      return ImmutableMap.<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>of(SendFeedbackViewModel.class, provideSendFeedbackViewModelProvider, PurchaseViewModel.class, providePurchaseViewModelProvider, NetworkStateViewModel.class, provideNetworkStateViewModelProvider);
    }

    /**
     * Order matters: the email use case needs the file factory and notification providers, the
     * feedback view model needs that use case and the bug report provider, and Picasso needs the
     * context and cache providers. Moving a line above its inputs would hand a null provider to a
     * factory.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ViewModelModule viewModelModuleParam,
        final PicassoModule picassoModuleParam, final BaseComponent baseComponentParam) {
      this.publicFileFactoryProvider = new PublicFileFactoryProvider(baseComponentParam);
      this.notificationIdRepositoryProvider = new NotificationIdRepositoryProvider(baseComponentParam);
      this.openEmailClientForFeedbackUseCaseProvider = OpenEmailClientForFeedbackUseCase_Factory.create(publicFileFactoryProvider, notificationIdRepositoryProvider);
      this.createBugReportUseCaseProvider = new CreateBugReportUseCaseProvider(baseComponentParam);
      this.provideSendFeedbackViewModelProvider = ViewModelModule_ProvideSendFeedbackViewModelFactory.create(viewModelModuleParam, openEmailClientForFeedbackUseCaseProvider, createBugReportUseCaseProvider);
      this.providePurchaseViewModelProvider = ViewModelModule_ProvidePurchaseViewModelFactory.create(viewModelModuleParam);
      this.appProvider = new AppProvider(baseComponentParam);
      this.provideNetworkStateViewModelProvider = ViewModelModule_ProvideNetworkStateViewModelFactory.create(viewModelModuleParam, appProvider);
      this.contextProvider = new ContextProvider(baseComponentParam);
      // DoubleCheck defers creation to the first get and then returns that same instance. As a
      // result, the cache and Picasso are each built at most once per component, and Picasso is
      // built with that single cache.
      this.providePicassoCacheProvider = DoubleCheck.provider(PicassoModule_ProvidePicassoCacheFactory.create(picassoModuleParam));
      this.providePublicPicassoProvider = DoubleCheck.provider(PicassoModule_ProvidePublicPicassoFactory.create(picassoModuleParam, contextProvider, providePicassoCacheProvider));
    }

    @Override
    public BaseViewModelFactory viewModelFactory() {
      // Not scoped: each call builds a fresh map and asks the module for a new factory built from
      // it.
      return ViewModelModule_BindViewModelFactoryFactory.bindViewModelFactory(viewModelModule, mapOfClassOfAndProviderOfViewModel());
    }

    @Override
    public Picasso picasso() {
      // The first call creates the cache, reads the context from BaseComponent and builds Picasso.
      // Later calls return that same instance.
      return providePublicPicassoProvider.get();
    }

    @Override
    public OpenEmailClientForFeedbackUseCase openEmailClientForFeedbackUseCase() {
      // Builds a new use case on every call, querying BaseComponent directly rather than going
      // through openEmailClientForFeedbackUseCaseProvider. A null from either BaseComponent method
      // raises NullPointerException.
      return new OpenEmailClientForFeedbackUseCase(Preconditions.checkNotNullFromComponent(baseComponent.publicFileFactory()), Preconditions.checkNotNullFromComponent(baseComponent.notificationIdRepository()));
    }

    /**
     * These adapters each forward get to one BaseComponent method on every call, with no caching,
     * and throw if that method returns null. As a result, the lookups happen only when a dependent
     * object is actually built.
     */
    private static final class PublicFileFactoryProvider implements Provider<FileModule.PublicFileFactory> {
      private final BaseComponent baseComponent;

      PublicFileFactoryProvider(BaseComponent baseComponent) {
        this.baseComponent = baseComponent;
      }

      @Override
      public FileModule.PublicFileFactory get() {
        return Preconditions.checkNotNullFromComponent(baseComponent.publicFileFactory());
      }
    }

    private static final class NotificationIdRepositoryProvider implements Provider<NotificationIdRepository> {
      private final BaseComponent baseComponent;

      NotificationIdRepositoryProvider(BaseComponent baseComponent) {
        this.baseComponent = baseComponent;
      }

      @Override
      public NotificationIdRepository get() {
        return Preconditions.checkNotNullFromComponent(baseComponent.notificationIdRepository());
      }
    }

    private static final class CreateBugReportUseCaseProvider implements Provider<CreateBugReportUseCase> {
      private final BaseComponent baseComponent;

      CreateBugReportUseCaseProvider(BaseComponent baseComponent) {
        this.baseComponent = baseComponent;
      }

      @Override
      public CreateBugReportUseCase get() {
        return Preconditions.checkNotNullFromComponent(baseComponent.createBugReportUseCase());
      }
    }

    private static final class ContextProvider implements Provider<Context> {
      private final BaseComponent baseComponent;

      ContextProvider(BaseComponent baseComponent) {
        this.baseComponent = baseComponent;
      }

      @Override
      public Context get() {
        return Preconditions.checkNotNullFromComponent(baseComponent.context());
      }
    }

    private static final class AppProvider implements Provider<Application> {
      private final BaseComponent baseComponent;

      AppProvider(BaseComponent baseComponent) {
        this.baseComponent = baseComponent;
      }

      @Override
      public Application get() {
        return Preconditions.checkNotNullFromComponent(baseComponent.app());
      }
    }
  }
}
