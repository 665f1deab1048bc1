/*
 * Lists the filament manager plugin's spools as materials and selects one for a tool. The plugin
 * counts as available when OctoPrint's settings hold a filamentmanager plugin section, which
 * OctoSettingsApi keeps in internalExtras. Every material id carries providerId, and
 * activateMaterial sends back the id part of such a UniqueId.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.materials

import de.norlevo.octoapp.engine.api.AggregatorMaterialsApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.UniqueId
import de.norlevo.octoapp.engine.models.material.Material
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.dto.plugins.filamentmanager.OctoFilamentManagerList
import de.norlevo.octoapp.engine.octoprint.dto.plugins.filamentmanager.OctoFilamentManagerSelectionRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * The spools of the filament manager plugin; a spool is activated by selecting it for a tool.
 */
internal class FilamentManagerApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : AggregatorMaterialsApi.MaterialApiAggregate {

    override val providerId = "filamentmanager"

    override suspend fun isMaterialManagerAvailable(settings: Settings) = providerId in settings.internalExtras

    /**
     * Each spool becomes a Material that holds only its UniqueId; no other spool data is carried
     * over.
     */
    override suspend fun getMaterials(settings: Settings) = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "plugin", "filamentmanager", "spools") }.body<OctoFilamentManagerList>()
    }.spools.map { Material(id = UniqueId(providerId = providerId, id = it.id)) }

    override suspend fun activateMaterial(uniqueMaterialId: UniqueId, extruderComponent: String) {
        // tool1 gives 1, while a component without a number after tool, such as bed, falls back to
        // tool 0.
        val tool = extruderComponent.removePrefix("tool").toIntOrNull() ?: 0
        baseUrlRotator.request {
            httpClient.patch {
                // The tool number appears both in the path and in the body's selection.
                urlFromPath(it, "plugin", "filamentmanager", "selections", tool.toString())
                setBody(
                    OctoFilamentManagerSelectionRequest(
                        OctoFilamentManagerSelectionRequest.Selection(tool = tool, spool = OctoFilamentManagerSelectionRequest.SpoolSelection(uniqueMaterialId.id))
                    )
                )
                contentType(ContentType.Application.Json)
            }
        }
    }
}
