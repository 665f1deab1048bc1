/*
 * Builds FileModule.PublicFileFactory via FileModule.providePublicFileFactory. Each get pulls a
 * Context and a cache directory File from its two providers and passes them to the module. The
 * result goes through checkNotNullFromProvides, which throws on null.
 * OpenEmailClientForFeedbackUseCase_Factory requests this type from its publicFileFactoryProvider.
 */
package de.norlevo.octoapp.base.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.io.File;

public final class FileModule_ProvidePublicFileFactoryFactory implements Factory<FileModule.PublicFileFactory> {
  private final FileModule module;

  private final Provider<Context> contextProvider;

  private final Provider<File> cacheDirProvider;

  private FileModule_ProvidePublicFileFactoryFactory(FileModule module,
      Provider<Context> contextProvider, Provider<File> cacheDirProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cacheDirProvider = cacheDirProvider;
  }

  @Override
  public FileModule.PublicFileFactory get() {
    // Both providers are queried before the module runs, so a failure in either one stops creation
    // before FileModule is called.
    return providePublicFileFactory(module, contextProvider.get(), cacheDirProvider.get());
  }

  public static FileModule_ProvidePublicFileFactoryFactory create(FileModule module,
      Provider<Context> contextProvider, Provider<File> cacheDirProvider) {
    return new FileModule_ProvidePublicFileFactoryFactory(module, contextProvider, cacheDirProvider);
  }

  public static FileModule.PublicFileFactory providePublicFileFactory(FileModule instance,
      Context context, File cacheDir) {
    return Preconditions.checkNotNullFromProvides(instance.providePublicFileFactory(context, cacheDir));
  }
}
