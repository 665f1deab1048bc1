/*
 * Provides MediaFileRepository from OctoPrintModule with no extra inputs. get forwards to the
 * static provideMediaFileRepository, which calls the module and uses checkNotNullFromProvides to
 * throw on null. Its result type is what OctoPrintModule_ProvideAndroidMediaFileHelperFactory
 * needs from its provider.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.repository.MediaFileRepository;

public final class OctoPrintModule_ProvideMediaFileRepositoryFactory implements Factory<MediaFileRepository> {
  private final OctoPrintModule module;

  private OctoPrintModule_ProvideMediaFileRepositoryFactory(OctoPrintModule module) {
    this.module = module;
  }

  @Override
  public MediaFileRepository get() {
    return provideMediaFileRepository(module);
  }

  public static OctoPrintModule_ProvideMediaFileRepositoryFactory create(OctoPrintModule module) {
    return new OctoPrintModule_ProvideMediaFileRepositoryFactory(module);
  }

  public static MediaFileRepository provideMediaFileRepository(OctoPrintModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideMediaFileRepository());
  }
}
