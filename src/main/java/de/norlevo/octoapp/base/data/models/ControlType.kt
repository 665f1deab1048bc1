package de.norlevo.octoapp.base.data.models

import kotlinx.serialization.Serializable

/**
 * The controls (widgets) a controls screen can show.
 */
@Serializable
enum class ControlType {
    AnnouncementWidget,
    ControlTemperatureWidget,
    ExtrudeWidget,
    GcodePreviewWidget,
    MoveToolWidget,
    QuickAccessWidget,
    ProgressWidget,
    SendGcodeWidget,
    TuneWidget,
    WebcamWidget,
    QuickPrint,
    CancelObject,
}
