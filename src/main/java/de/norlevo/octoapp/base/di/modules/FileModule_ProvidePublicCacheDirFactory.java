/*
 * Provides a File directory from FileModule.providePublicCacheDir. get resolves a Context from the
 * provider passed to create and forwards both module and context to the static
 * providePublicCacheDir. Its checkNotNullFromProvides call makes a null File throw.
 */
package de.norlevo.octoapp.base.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.io.File;

public final class FileModule_ProvidePublicCacheDirFactory implements Factory<File> {
  private final FileModule module;

  private final Provider<Context> contextProvider;

  private FileModule_ProvidePublicCacheDirFactory(FileModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public File get() {
    // The Context is fetched anew on each get, and the directory is not memoized here.
    return providePublicCacheDir(module, contextProvider.get());
  }

  public static FileModule_ProvidePublicCacheDirFactory create(FileModule module,
      Provider<Context> contextProvider) {
    return new FileModule_ProvidePublicCacheDirFactory(module, contextProvider);
  }

  public static File providePublicCacheDir(FileModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.providePublicCacheDir(context));
  }
}
