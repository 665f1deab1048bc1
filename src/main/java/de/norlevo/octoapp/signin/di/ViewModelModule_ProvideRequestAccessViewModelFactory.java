/*
 * Builds the request-access ViewModel by fetching a RequestApiAccessUseCase, an
 * OpenOctoprintWebUseCase and a NotificationIdRepository from their providers and handing all
 * three to the module's provideRequestAccessViewModel. The constructor and create() only store the
 * module and the three providers; nothing is fetched until get() or the static provide method
 * runs.
 */
package de.norlevo.octoapp.signin.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import de.norlevo.octoapp.base.data.repository.NotificationIdRepository;
import de.norlevo.octoapp.base.usecase.OpenOctoprintWebUseCase;
import de.norlevo.octoapp.base.usecase.RequestApiAccessUseCase;

/**
 * Not scoped: every get() yields a ViewModel freshly built by the module.
 */
public final class ViewModelModule_ProvideRequestAccessViewModelFactory implements Factory<ViewModel> {
  private final ViewModelModule module;

  private final Provider<RequestApiAccessUseCase> useCaseProvider;

  private final Provider<OpenOctoprintWebUseCase> openOctoprintWebUseCaseProvider;

  private final Provider<NotificationIdRepository> notificationIdRepositoryProvider;

  public ViewModelModule_ProvideRequestAccessViewModelFactory(ViewModelModule module,
      Provider<RequestApiAccessUseCase> useCaseProvider,
      Provider<OpenOctoprintWebUseCase> openOctoprintWebUseCaseProvider,
      Provider<NotificationIdRepository> notificationIdRepositoryProvider) {
    this.module = module;
    this.useCaseProvider = useCaseProvider;
    this.openOctoprintWebUseCaseProvider = openOctoprintWebUseCaseProvider;
    this.notificationIdRepositoryProvider = notificationIdRepositoryProvider;
  }

  @Override
  public ViewModel get() {
    // Queries the three providers in argument order on every call, so each get() reaches the
    // providers' sources again.
    return provideRequestAccessViewModel(module, useCaseProvider.get(), openOctoprintWebUseCaseProvider.get(), notificationIdRepositoryProvider.get());
  }

  public static ViewModelModule_ProvideRequestAccessViewModelFactory create(ViewModelModule module,
      javax.inject.Provider<RequestApiAccessUseCase> useCaseProvider,
      javax.inject.Provider<OpenOctoprintWebUseCase> openOctoprintWebUseCaseProvider,
      javax.inject.Provider<NotificationIdRepository> notificationIdRepositoryProvider) {
    // Wraps each of the three plain providers into the Dagger provider type.
    return new ViewModelModule_ProvideRequestAccessViewModelFactory(module, Providers.asDaggerProvider(useCaseProvider), Providers.asDaggerProvider(openOctoprintWebUseCaseProvider), Providers.asDaggerProvider(notificationIdRepositoryProvider));
  }

  public static ViewModelModule_ProvideRequestAccessViewModelFactory create(ViewModelModule module,
      Provider<RequestApiAccessUseCase> useCaseProvider,
      Provider<OpenOctoprintWebUseCase> openOctoprintWebUseCaseProvider,
      Provider<NotificationIdRepository> notificationIdRepositoryProvider) {
    // Chosen when all three arguments already have the Dagger provider type; stores them
    // unchanged.
    return new ViewModelModule_ProvideRequestAccessViewModelFactory(module, useCaseProvider, openOctoprintWebUseCaseProvider, notificationIdRepositoryProvider);
  }

  public static ViewModel provideRequestAccessViewModel(ViewModelModule instance,
      RequestApiAccessUseCase raauc, OpenOctoprintWebUseCase oowuc,
      NotificationIdRepository notificationIdRepository) {
    // Throws NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideRequestAccessViewModel(raauc, oowuc, notificationIdRepository));
  }
}
