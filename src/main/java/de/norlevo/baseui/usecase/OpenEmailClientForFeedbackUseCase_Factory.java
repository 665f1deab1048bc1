/*
 * Builds OpenEmailClientForFeedbackUseCase objects for Dagger's dependency graph. The graph calls
 * create once with two providers. Each later get call asks both providers for a value and hands
 * them to newInstance, which calls the use case constructor. newInstance is static, so callers
 * that already hold both values can skip the providers entirely.
 */
package de.norlevo.baseui.usecase;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.norlevo.octoapp.base.data.repository.NotificationIdRepository;
import de.norlevo.octoapp.base.di.modules.FileModule;

public final class OpenEmailClientForFeedbackUseCase_Factory implements Factory<OpenEmailClientForFeedbackUseCase> {
  private final Provider<FileModule.PublicFileFactory> publicFileFactoryProvider;

  private final Provider<NotificationIdRepository> notificationIdRepositoryProvider;

  private OpenEmailClientForFeedbackUseCase_Factory(
      Provider<FileModule.PublicFileFactory> publicFileFactoryProvider,
      Provider<NotificationIdRepository> notificationIdRepositoryProvider) {
    this.publicFileFactoryProvider = publicFileFactoryProvider;
    this.notificationIdRepositoryProvider = notificationIdRepositoryProvider;
  }

  @Override
  public OpenEmailClientForFeedbackUseCase get() {
    // Whether each get yields a new use case or a shared one depends on the providers passed to
    // create, not on this class.
    return newInstance(publicFileFactoryProvider.get(), notificationIdRepositoryProvider.get());
  }

  public static OpenEmailClientForFeedbackUseCase_Factory create(
      Provider<FileModule.PublicFileFactory> publicFileFactoryProvider,
      Provider<NotificationIdRepository> notificationIdRepositoryProvider) {
    return new OpenEmailClientForFeedbackUseCase_Factory(publicFileFactoryProvider, notificationIdRepositoryProvider);
  }

  public static OpenEmailClientForFeedbackUseCase newInstance(
      FileModule.PublicFileFactory publicFileFactory, NotificationIdRepository notificationIdRepository) {
    return new OpenEmailClientForFeedbackUseCase(publicFileFactory, notificationIdRepository);
  }
}
