/*
 * Keeps one collection job per configured instance, cancelling jobs of removed instances and
 * starting missing ones.
 */
package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3

internal fun FileListRepository.updateCollectionJobs(instances: Map<String, PrinterConfigurationV3>) {
  // Iterates a copy, so removing entries inside the loop is allowed.
  collectionJobs.toMap().filterKeys { !instances.containsKey(it) }.forEach { (instanceId, job) ->
    job.cancel()
    collectionJobs.remove(instanceId)
  }

  instances.filterKeys { !collectionJobs.containsKey(it) }.forEach { (instanceId, instance) ->
    collectionJobs[instanceId] = collectEventsForInstance(instance.id)
  }
}
