/*
 * Turns OctoPrintModule.provideGcodeFileRepository into a Dagger Factory for GcodeFileRepository.
 * Both get and the static method invoke the module on each call and apply
 * checkNotNullFromProvides, so a null repository fails fast. Any sharing of instances is up to the
 * module or the component's scope.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.repository.GcodeFileRepository;

public final class OctoPrintModule_ProvideGcodeFileRepositoryFactory implements Factory<GcodeFileRepository> {
  private final OctoPrintModule module;

  private OctoPrintModule_ProvideGcodeFileRepositoryFactory(OctoPrintModule module) {
    this.module = module;
  }

  @Override
  public GcodeFileRepository get() {
    return provideGcodeFileRepository(module);
  }

  public static OctoPrintModule_ProvideGcodeFileRepositoryFactory create(OctoPrintModule module) {
    return new OctoPrintModule_ProvideGcodeFileRepositoryFactory(module);
  }

  public static GcodeFileRepository provideGcodeFileRepository(OctoPrintModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideGcodeFileRepository());
  }
}
