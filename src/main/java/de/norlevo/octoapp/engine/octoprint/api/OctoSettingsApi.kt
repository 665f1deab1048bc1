package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.SettingsApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.settings.Settings
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The plugin sections of OctoPrint's settings are kept by plugin id in [Settings.internalExtras].
 */
internal class OctoSettingsApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : SettingsApi {

    private suspend fun getRaw(): JsonObject = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "settings") }.body<JsonObject>()
    }

    override suspend fun getSettings(): Settings = getRaw().let { raw ->
        val plugins = raw["plugins"]?.jsonObject ?: JsonObject(emptyMap())
        Settings(
            hash = raw.hashCode().toString(),
            plugins = Settings.PluginSettingsGroup(
                octoAppCompanion = (plugins["octoapp"] as? JsonObject)?.let {
                    Settings.OctoAppCompanion(encryptionKey = it.text("encryptionKey"), installed = true, version = it.text("version"))
                },
                octoEverywhere = Settings.OctoEverywhere.takeIf { "octoeverywhere" in plugins },
                obico = Settings.Obico.takeIf { "obico" in plugins },
                wS281x = Settings.WS281x.takeIf { "ws281x_led_status" in plugins },
            ),
            internalExtras = plugins,
        )
    }

    override suspend fun getSettingsHash() = getRaw().hashCode().toString()
}
