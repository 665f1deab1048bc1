/*
 * Defines the Centauri2 builder type, its scope interface, and the HTTP client settings that carry
 * the printer's serial number and access code alongside the shared client options.
 */
package de.norlevo.octoapp.engine.centauri2

import de.norlevo.octoapp.engine.PrinterEngineBuilder
import de.norlevo.octoapp.engine.PrinterEngineHttpClientSettings
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.ExceptionInspector

class Centauri2EngineBuilder : PrinterEngineBuilder {
    interface Scope : PrinterEngineBuilder.Scope

    /**
     * Every field except baseUrlRotator has a default, so a caller only has to supply the rotator;
     * the general settings default to the Centauri2 log tag.
     */
    data class HttpClientSettings(
        override val general: de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings = de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings(logTag = Constants.Centauri2LogTag),
        override val baseUrlRotator: BaseUrlRotator,
        override val websocketWatchdogEnabled: Boolean = true,
        override val exceptionInspector: ExceptionInspector = ExceptionInspector { },
        val serialNumber: String = "",
        val accessCode: String = "",
    ) : PrinterEngineHttpClientSettings {
        // The apiKey seen through PrinterEngineHttpClientSettings is the serial number alone; the
        // access code is kept only in its own field.
        override val apiKey: String = serialNumber
    }
}
