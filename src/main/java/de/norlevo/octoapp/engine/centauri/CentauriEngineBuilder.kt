package de.norlevo.octoapp.engine.centauri

import de.norlevo.octoapp.engine.PrinterEngineBuilder
import de.norlevo.octoapp.engine.PrinterEngineHttpClientSettings
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.ExceptionInspector
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings as GeneralHttpClientSettings

class CentauriEngineBuilder : PrinterEngineBuilder {
    /**
     * Elegoo printers are identified by this user agent comment unless a caller overrides general.
     */
    data class HttpClientSettings(
        override val general: GeneralHttpClientSettings = GeneralHttpClientSettings(logTag = "Network/Elegoo"),
        override val baseUrlRotator: BaseUrlRotator,
        override val websocketWatchdogEnabled: Boolean = true,
        override val exceptionInspector: ExceptionInspector = ExceptionInspector {},
    ) : PrinterEngineHttpClientSettings {
        // Put dummy values so we still match the interface
        override val apiKey = null
        // These topics are fixed for every printer, and no device identifier is substituted into
        // them.
        val reportTopic = "device/unused/report"
        val requestTopic = "device/unused/request"
    }

    /**
     * Every setting is a var, so the builder scope can overwrite it.
     */
    interface Scope : PrinterEngineBuilder.Scope {
        override var baseUrls: List<UrlWithHeaders>
        override var httpClientSettings: GeneralHttpClientSettings?
        override var allowWebSocketTransport: Boolean
        override var interpolateEvents: Boolean
        override var exceptionInspector: ExceptionInspector
    }
}
