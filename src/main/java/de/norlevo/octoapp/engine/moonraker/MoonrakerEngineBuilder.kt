/*
 * Defines the Moonraker builder type, its configuration scope and the HTTP client settings. The
 * builder function in MoonrakerEngineBuilderKt assembles these settings from the scope.
 */
package de.norlevo.octoapp.engine.moonraker

import de.norlevo.octoapp.engine.PrinterEngineBuilder
import de.norlevo.octoapp.engine.PrinterEngineHttpClientSettings
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.ExceptionInspector

/**
 * Builds engines for Klipper printers reached through Moonraker; see MoonrakerEngineBuilderKt.
 */
class MoonrakerEngineBuilder : PrinterEngineBuilder {
    /**
     * Adds nothing to the common builder scope.
     */
    interface Scope : PrinterEngineBuilder.Scope

    /**
     * The general settings default to the log tag "Moonraker". The exception inspector defaults to
     * one that does nothing.
     */
    data class HttpClientSettings(
        override val general: de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings = de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings(logTag = "Moonraker"),
        override val baseUrlRotator: BaseUrlRotator,
        override val apiKey: String? = null,
        override val websocketWatchdogEnabled: Boolean = true,
        override val exceptionInspector: ExceptionInspector = ExceptionInspector { },
    ) : PrinterEngineHttpClientSettings
}
