/*
 * Hands out LocalGcodeFileDataSource instances from DataSourceModule. The module method takes no
 * arguments, so get simply forwards to the static provideLocalGcodeFileDataSource. There,
 * checkNotNullFromProvides turns a null module result into an exception instead of an injected
 * null.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.source.LocalGcodeFileDataSource;

public final class DataSourceModule_ProvideLocalGcodeFileDataSourceFactory implements Factory<LocalGcodeFileDataSource> {
  private final DataSourceModule module;

  private DataSourceModule_ProvideLocalGcodeFileDataSourceFactory(DataSourceModule module) {
    this.module = module;
  }

  /**
   * Nothing is cached here; each call asks the module again.
   */
  @Override
  public LocalGcodeFileDataSource get() {
    return provideLocalGcodeFileDataSource(module);
  }

  public static DataSourceModule_ProvideLocalGcodeFileDataSourceFactory create(DataSourceModule module) {
    return new DataSourceModule_ProvideLocalGcodeFileDataSourceFactory(module);
  }

  public static LocalGcodeFileDataSource provideLocalGcodeFileDataSource(DataSourceModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideLocalGcodeFileDataSource());
  }
}
