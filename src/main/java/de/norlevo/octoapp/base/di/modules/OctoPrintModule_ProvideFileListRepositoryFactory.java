/*
 * Provides FileListRepository from OctoPrintModule. get delegates to the static
 * provideFileListRepository, which asks the module and passes the result through
 * checkNotNullFromProvides; a null return throws. The factory holds only the module, so each call
 * reaches the module anew.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.repository.FileListRepository;

public final class OctoPrintModule_ProvideFileListRepositoryFactory implements Factory<FileListRepository> {
  private final OctoPrintModule module;

  private OctoPrintModule_ProvideFileListRepositoryFactory(OctoPrintModule module) {
    this.module = module;
  }

  @Override
  public FileListRepository get() {
    return provideFileListRepository(module);
  }

  public static OctoPrintModule_ProvideFileListRepositoryFactory create(OctoPrintModule module) {
    return new OctoPrintModule_ProvideFileListRepositoryFactory(module);
  }

  public static FileListRepository provideFileListRepository(OctoPrintModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideFileListRepository());
  }
}
