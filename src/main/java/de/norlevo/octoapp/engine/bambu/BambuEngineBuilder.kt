/*
 * Defines the settings and configuration scope for building a Bambu printer engine.
 * HttpClientSettings checks a combined API key when constructed and splits it into an access code
 * and a serial number, and the serial number forms the report and request topic strings.
 */
package de.norlevo.octoapp.engine.bambu

import de.norlevo.octoapp.engine.PrinterEngineBuilder
import de.norlevo.octoapp.engine.PrinterEngineHttpClientSettings
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.ExceptionInspector
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders

class BambuEngineBuilder : PrinterEngineBuilder {

    data class HttpClientSettings(
        override val general: de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings =
            de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings(logTag = Constants.BambuLogTag),
        override val baseUrlRotator: BaseUrlRotator,
        override val apiKey: String,
        override val websocketWatchdogEnabled: Boolean = true,
        override val exceptionInspector: ExceptionInspector = ExceptionInspector {},
    ) : PrinterEngineHttpClientSettings {
        init {
            // An empty key is accepted, so no credentials are needed. Any other key without a
            // slash makes construction throw IllegalArgumentException.
            require(apiKey.contains("/") || apiKey == "") {
                "Expected API key in format '{Access code}/{Serial number}'"
            }
        }

        // Takes the text before the first slash, so "abc/01P" gives "abc". An empty key gives an
        // empty access code.
        val accessCode = apiKey.takeIf { it.isNotBlank() }?.split("/")?.first() ?: ""
        // Takes the text after the last slash, so "abc/01P" gives "01P". For an empty key, split
        // returns one empty element, so the topics become "device//report" and "device//request".
        val serialNumber = apiKey.split("/").last()
        val reportTopic = "device/$serialNumber/report"
        val requestTopic = "device/$serialNumber/request"
    }

    interface Scope : PrinterEngineBuilder.Scope {
        override var allowWebSocketTransport: Boolean
        override var apiKey: String?
        override var baseUrls: List<UrlWithHeaders>
        override var exceptionInspector: ExceptionInspector
        override var httpClientSettings: de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings?
        override var interpolateEvents: Boolean
    }
}
