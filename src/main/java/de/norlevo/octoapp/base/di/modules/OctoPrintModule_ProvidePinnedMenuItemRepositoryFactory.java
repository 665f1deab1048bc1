/*
 * Gives the dependency graph one static way to get the pinned menu items repository from a module
 * instance.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.repository.PinnedMenuItemRepository;

/**
 * Supplies the PinnedMenuItemRepository of OctoPrintModule, asking the module on every call.
 */
public final class OctoPrintModule_ProvidePinnedMenuItemRepositoryFactory {
  private OctoPrintModule_ProvidePinnedMenuItemRepositoryFactory() {
  }

  public static PinnedMenuItemRepository providePinnedMenuItemRepository(OctoPrintModule instance) {
    // Dagger's check throws when the module returns null, so no null reaches the graph.
    return Preconditions.checkNotNullFromProvides(instance.providePinnedMenuItemRepository());
  }
}
