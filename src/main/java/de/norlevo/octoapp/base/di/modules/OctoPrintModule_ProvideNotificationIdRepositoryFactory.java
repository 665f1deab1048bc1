/*
 * Produces NotificationIdRepository through OctoPrintModule.provideNotificationIdRepository.
 * create stores the module and two providers. Each get resolves a PrinterConfigurationRepository
 * and a Context and hands both to the module. checkNotNullFromProvides then throws if the module
 * returned null. OpenEmailClientForFeedbackUseCase_Factory takes this same repository type from
 * its second provider.
 */
package de.norlevo.octoapp.base.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.norlevo.octoapp.base.data.repository.NotificationIdRepository;
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository;

public final class OctoPrintModule_ProvideNotificationIdRepositoryFactory implements Factory<NotificationIdRepository> {
  private final OctoPrintModule module;

  private final Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider;

  private final Provider<Context> contextProvider;

  /**
   * Providers are stored unresolved, so neither dependency is built until get is called.
   */
  private OctoPrintModule_ProvideNotificationIdRepositoryFactory(OctoPrintModule module,
      Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider,
      Provider<Context> contextProvider) {
    this.module = module;
    this.printerConfigurationRepositoryProvider = printerConfigurationRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationIdRepository get() {
    // Java evaluates arguments left to right, so the printer configuration provider runs before
    // the Context provider. If the first one throws, the second is never asked.
    return provideNotificationIdRepository(module, printerConfigurationRepositoryProvider.get(), contextProvider.get());
  }

  public static OctoPrintModule_ProvideNotificationIdRepositoryFactory create(
      OctoPrintModule module,
      Provider<PrinterConfigurationRepository> printerConfigurationRepositoryProvider,
      Provider<Context> contextProvider) {
    return new OctoPrintModule_ProvideNotificationIdRepositoryFactory(module, printerConfigurationRepositoryProvider, contextProvider);
  }

  public static NotificationIdRepository provideNotificationIdRepository(OctoPrintModule instance,
      PrinterConfigurationRepository printerConfigurationRepository, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideNotificationIdRepository(printerConfigurationRepository, context));
  }
}
