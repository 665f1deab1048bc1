/*
 * Wraps DataSourceModule.provideOctoPrintInstanceInformationSerialized as a Dagger Factory for
 * OctoPrintInstanceInformationSerializer. get delegates to the static method of the same name.
 * That method invokes the module and passes its result through checkNotNullFromProvides, so a null
 * return throws when the value is provided.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.OctoPrintInstanceInformationSerializer;

public final class DataSourceModule_ProvideOctoPrintInstanceInformationSerializedFactory implements Factory<OctoPrintInstanceInformationSerializer> {
  private final DataSourceModule module;

  private DataSourceModule_ProvideOctoPrintInstanceInformationSerializedFactory(
      DataSourceModule module) {
    this.module = module;
  }

  @Override
  public OctoPrintInstanceInformationSerializer get() {
    return provideOctoPrintInstanceInformationSerialized(module);
  }

  public static DataSourceModule_ProvideOctoPrintInstanceInformationSerializedFactory create(
      DataSourceModule module) {
    return new DataSourceModule_ProvideOctoPrintInstanceInformationSerializedFactory(module);
  }

  /**
   * The method mirrors the module's name exactly; renaming the module method means changing this
   * call too.
   */
  public static OctoPrintInstanceInformationSerializer provideOctoPrintInstanceInformationSerialized(
      DataSourceModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideOctoPrintInstanceInformationSerialized());
  }
}
