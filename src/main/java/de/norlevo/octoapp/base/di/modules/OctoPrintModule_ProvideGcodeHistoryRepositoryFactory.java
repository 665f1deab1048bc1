/*
 * Supplies GcodeHistoryRepository via OctoPrintModule.provideGcodeHistoryRepository. get forwards
 * to the static provideGcodeHistoryRepository. That method is public, so a caller already holding
 * the module can get a repository without creating a factory. Either way, checkNotNullFromProvides
 * throws on a null result.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.repository.GcodeHistoryRepository;

public final class OctoPrintModule_ProvideGcodeHistoryRepositoryFactory implements Factory<GcodeHistoryRepository> {
  private final OctoPrintModule module;

  private OctoPrintModule_ProvideGcodeHistoryRepositoryFactory(OctoPrintModule module) {
    this.module = module;
  }

  @Override
  public GcodeHistoryRepository get() {
    return provideGcodeHistoryRepository(module);
  }

  public static OctoPrintModule_ProvideGcodeHistoryRepositoryFactory create(OctoPrintModule module) {
    return new OctoPrintModule_ProvideGcodeHistoryRepositoryFactory(module);
  }

  public static GcodeHistoryRepository provideGcodeHistoryRepository(OctoPrintModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideGcodeHistoryRepository());
  }
}
