package de.norlevo.octoapp.base.data.models

import de.norlevo.octoapp.engine.models.settings.Settings
import kotlinx.serialization.Serializable

/**
 * What the app keeps per printer, beside what the printer reports.
 */
@Serializable
data class AppSettings(
    val printerNameOverride: String? = null,
    val activeWebcamIndex: Int = 0,
    val webcamScaleType: Int? = null,
    val webcamFullscreenScaleType: Int? = null,
    val webcamLastAspectRatio: String? = null,
    val isStyledTerminal: Boolean = false,
    val selectedTerminalFilters: List<Settings.TerminalFilter> = emptyList(),
    val defaultPowerDevices: Map<String, String> = emptyMap(),
    val moveXFeedRate: Int? = null,
    val moveYFeedRate: Int? = null,
    val moveZFeedRate: Int? = null,
    val moveXInverted: Boolean = false,
    val moveYInverted: Boolean = false,
    val moveZInverted: Boolean = false,
)
