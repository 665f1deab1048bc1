/*
 * A static hook for the graph to get the serial log repository from a module; the private
 * constructor allows no instances.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.data.repository.SerialCommunicationLogsRepository;

/**
 * Supplies the SerialCommunicationLogsRepository of OctoPrintModule, asking the module on every call.
 */
public final class OctoPrintModule_ProvideSerialCommunicationLogsRepositoryFactory {
  private OctoPrintModule_ProvideSerialCommunicationLogsRepositoryFactory() {
  }

  public static SerialCommunicationLogsRepository provideSerialCommunicationLogsRepository(OctoPrintModule instance) {
    // A null from the module throws here instead of reaching the graph.
    return Preconditions.checkNotNullFromProvides(instance.provideSerialCommunicationLogsRepository());
  }
}
