/*
 * SystemInfo holds a serializable snapshot of what a connected printer backend reports: when it
 * was taken, the firmware string and family, safe mode, the interface type and a list of
 * capabilities. The companion factories build a preset per backend by overriding only
 * `interfaceType` and `capabilities`, so every preset keeps `printerFirmware` null, family Generic
 * and `safeMode` false. Each call evaluates `Clock.System.now()` afresh, so two presets built at
 * different moments differ in `generatedAt`.
 */
package de.norlevo.octoapp.engine.models.system

import kotlinx.serialization.Serializable
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * With kotlinx.serialization, a property left out of the input falls back to its default on
 * decoding. So `generatedAt` would become the decode time rather than the original capture time.
 */
@Serializable
data class SystemInfo(
    /**
     * A timestamp of when this data was generated, defaults to the time of creation.
     */
    val generatedAt: Instant = Clock.System.now(),

    /**
     * The firmware as reported by the printer.
     */
    val printerFirmware: String? = null,

    /**
     * The generic firmware family, a means to group firmware with similar features.
     */
    val printerFirmwareFamily: FirmwareFamily = FirmwareFamily.Generic,

    /**
     * Is the printer in start up "safe mode"
     */
    val safeMode: Boolean = false,

    /**
     * What kind of communication interface is used with the printer.
     */
    val interfaceType: Interface = Interface.OctoPrint,

    /**
     * The capabilities of this particular firmware/API.
     */
    val capabilities: List<Capability> = emptyList(),
) {

    /**
     * Presets compare by value because this is a data class. Two presets built at different
     * instants are not equal, since `generatedAt` differs.
     */
    companion object {
        /**
         * Leaves `interfaceType` at its default `Interface.OctoPrint`. PrettyTerminal, Plugins,
         * AutoNgrok and TemperatureOffset appear only in this preset.
         */
        fun OctoPrint() = SystemInfo(
            capabilities = listOf(
                Capability.PrettyTerminal,
                Capability.Timelapse,
                Capability.EditPreconfiguredWebcams,
                Capability.WebInterface,
                Capability.Plugins,
                Capability.AutoNgrok,
                Capability.TemperatureOffset,
                Capability.BabyStep,
                Capability.CopyFiles,
                Capability.MoveFiles,
                Capability.CreateFolders,
                Capability.TimelapseConfigChange,
                Capability.TimelapseDelete,
                Capability.SendGcode,
                Capability.AdjustMoveSpeed,
                Capability.ExtrudeFilamentDistance,
                Capability.OctoEverywhere,
                Capability.Obico,
            )
        )

        /**
         * Uses MoonrakerMixed rather than Fluidd or Mainsail. Macro, ResetZOffset,
         * RealTimeStatsExtended and AbsoluteToolheadMove appear only in this preset.
         */
        fun Moonraker() = SystemInfo(
            interfaceType = Interface.MoonrakerMixed,
            capabilities = listOf(
                Capability.Macro,
                Capability.ResetZOffset,
                Capability.WebInterface,
                Capability.RealTimeStats,
                Capability.RealTimeStatsExtended,
                Capability.EditPreconfiguredWebcams,
                Capability.BabyStep,
                Capability.AbsoluteToolheadMove,
                Capability.CopyFiles,
                Capability.MoveFiles,
                Capability.CreateFolders,
                Capability.TimelapseConfigChange,
                Capability.TimelapseDelete,
                Capability.SendGcode,
                Capability.AdjustMoveSpeed,
                Capability.ExtrudeFilamentDistance,
                Capability.OctoEverywhere,
                Capability.Obico,
            ),
        )

        /**
         * Three capabilities; OctoEverywhere is present here but absent from Centauri2.
         */
        fun Centauri() = SystemInfo(
            interfaceType = Interface.Centauri,
            capabilities = listOf(
                Capability.Timelapse,
                Capability.RealTimeStats,
                Capability.OctoEverywhere,
            ),
        )

        /**
         * Has the smallest set of all the presets, with RealTimeStats as its only capability.
         */
        fun Centauri2() = SystemInfo(
            interfaceType = Interface.Centauri2,
            capabilities = listOf(
                Capability.RealTimeStats,
            ),
        )

        /**
         * Unlike OctoPrint and Moonraker, this set omits WebInterface and CopyFiles while keeping
         * MoveFiles and CreateFolders.
         */
        fun BambuLab() = SystemInfo(
            interfaceType = Interface.Bambu,
            capabilities = listOf(
                Capability.MoveFiles,
                Capability.CreateFolders,
                Capability.TimelapseConfigChange,
                Capability.TimelapseDelete,
                Capability.SendGcode,
                Capability.AdjustMoveSpeed,
                Capability.ExtrudeFilamentDistance,
                Capability.OctoEverywhere,
            ),
        )
    }

    /**
     * kotlinx.serialization encodes enum constants by name, so renaming one changes the stored
     * form and breaks decoding of earlier data.
     */
    enum class Capability {
        Timelapse,
        PrettyTerminal,
        Plugins,
        Macro,
        AutoNgrok,
        Obico,
        OctoEverywhere,
        TemperatureOffset,
        ResetZOffset,
        RealTimeStats,
        RealTimeStatsExtended,
        AbsoluteToolheadMove,
        WebInterface,
        BabyStep,
        BedMesh,
        CopyFiles,
        CreateFolders,
        MoveFiles,
        EditPreconfiguredWebcams,
        TimelapseConfigChange,
        TimelapseDelete,
        SendGcode,
        AdjustMoveSpeed,
        ExtrudeFilamentDistance,
    }

    /**
     * None of the presets sets this field, so it stays Generic unless a caller passes a family
     * explicitly.
     */
    enum class FirmwareFamily {
        Klipper,
        Bambu,
        Sdcp,
        Centauri2,
        Generic,
    }

    /**
     * The factories produce only OctoPrint, MoonrakerMixed, Centauri, Centauri2 and Bambu. The
     * Fluidd and Mainsail variants come only from callers passing them explicitly.
     */
    enum class Interface {
        OctoPrint,
        MoonrakerFluidd,
        MoonrakerMainsail,
        MoonrakerMixed,
        Bambu,
        Centauri,
        Centauri2,
    }
}
