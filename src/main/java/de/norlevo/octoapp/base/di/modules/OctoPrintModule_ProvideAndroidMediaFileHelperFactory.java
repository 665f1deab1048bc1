/*
 * Creates AndroidMediaFileHelper through OctoPrintModule.provideAndroidMediaFileHelper. Each get
 * first obtains a MediaFileRepository from the provider given to create, then calls the module
 * with it. checkNotNullFromProvides makes a null helper throw. Because the repository comes
 * through a Provider, building it waits until get runs.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.norlevo.octoapp.base.data.repository.AndroidMediaFileHelper;
import de.norlevo.octoapp.base.data.repository.MediaFileRepository;

public final class OctoPrintModule_ProvideAndroidMediaFileHelperFactory implements Factory<AndroidMediaFileHelper> {
  private final OctoPrintModule module;

  /**
   * Its type matches what OctoPrintModule_ProvideMediaFileRepositoryFactory yields, so the graph
   * can feed one into the other.
   */
  private final Provider<MediaFileRepository> mediaFileRepositoryProvider;

  private OctoPrintModule_ProvideAndroidMediaFileHelperFactory(OctoPrintModule module,
      Provider<MediaFileRepository> mediaFileRepositoryProvider) {
    this.module = module;
    this.mediaFileRepositoryProvider = mediaFileRepositoryProvider;
  }

  @Override
  public AndroidMediaFileHelper get() {
    return provideAndroidMediaFileHelper(module, mediaFileRepositoryProvider.get());
  }

  public static OctoPrintModule_ProvideAndroidMediaFileHelperFactory create(OctoPrintModule module,
      Provider<MediaFileRepository> mediaFileRepositoryProvider) {
    return new OctoPrintModule_ProvideAndroidMediaFileHelperFactory(module, mediaFileRepositoryProvider);
  }

  public static AndroidMediaFileHelper provideAndroidMediaFileHelper(OctoPrintModule instance,
      MediaFileRepository mediaFileRepository) {
    return Preconditions.checkNotNullFromProvides(instance.provideAndroidMediaFileHelper(mediaFileRepository));
  }
}
