package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.repository.TutorialsRepository;

/**
 * Supplies the TutorialsRepository of OctoPrintModule, asking the module on every call.
 */
public final class OctoPrintModule_ProvideTutorialsRepositoryFactory {
  private OctoPrintModule_ProvideTutorialsRepositoryFactory() {
  }

  /**
   * A null result throws NullPointerException rather than being injected.
   */
  public static TutorialsRepository provideTutorialsRepository(OctoPrintModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideTutorialsRepository());
  }
}
