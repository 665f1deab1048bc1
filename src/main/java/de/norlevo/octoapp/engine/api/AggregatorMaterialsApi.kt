/*
 * Combines several material providers behind one MaterialsApi. The manager counts as available if
 * any provider reports it. Materials are fetched concurrently from the available providers and
 * concatenated. Activation is routed to the provider whose providerId matches the material id's
 * providerId.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.UniqueId
import de.norlevo.octoapp.engine.models.material.Material
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.sharedcommon.ext.sharedIO

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class AggregatorMaterialsApi(private val aggregates: List<MaterialApiAggregate>): MaterialsApi {
    /**
     * The providerId is the key that activateMaterial matches against UniqueId.providerId.
     */
    interface MaterialApiAggregate : MaterialsApi {
        val providerId: String
    }

    override suspend fun isMaterialManagerAvailable(settings: Settings) = aggregates.any { it.isMaterialManagerAvailable(settings) }

    override suspend fun getMaterials(settings: Settings): List<Material> {
        // The scope reuses the caller's context, including its Job, with the sharedIO dispatcher.
        // The async children therefore belong to the caller and are cancelled along with it.
        val scope = CoroutineScope(coroutineContext + Dispatchers.sharedIO)
        // Load materials of all available providers in parallel
        val list = aggregates.filter { it.isMaterialManagerAvailable(settings) }.map {
            scope.async {
                it.getMaterials(settings)
            }
        }

        return buildList {
            // Results are awaited in provider-list order, so output order follows the aggregates
            // list, not completion order. A failure in any fetch propagates from await.
            list.forEach { addAll(it.await()) }
        }
    }

    /**
     * With duplicate providerIds, the first matching provider handles the call. With no match,
     * IllegalStateException is thrown.
     */
    override suspend fun activateMaterial(
        uniqueMaterialId: UniqueId,
        extruderComponent: String,
    ) = aggregates.firstOrNull { it.providerId == uniqueMaterialId.providerId }?.activateMaterial(uniqueMaterialId, extruderComponent)
        ?: throw IllegalStateException("No one is responsible for material: $uniqueMaterialId")
}
