/*
 * Maps each Bambu printer model to fixed hardware traits: firmware class, build volume, fans,
 * camera stream, storage medium and extruder count. Every property is a `when` over `this` with no
 * `else` branch, so adding a constant will not compile until every property lists it. Unknown
 * falls back to full firmware, both fans, an RTSP camera, an SD card, one extruder and the 256
 * cube volume.
 */
package de.norlevo.octoapp.engine.bambu.models

import de.norlevo.octoapp.engine.models.printer.PrinterProfile

/**
 * Features and demands of various printers.
 */
enum class BambuPrinterModel {
    Unknown,
    X1C,
    X1E,
    H2D,
    H2C,
    H2S,
    P1P,
    P1S,
    P2S,
    A1,
    A1Mini;

    /**
     * A1, A1 Mini, P1P and P1S have low-power firmware.
     */
    val hasLowPowerFirmware
        get() = when (this) {
            // Unknown sits in the false group, so an unrecognised model is treated as having full
            // firmware.
            X1C,
            X1E,
            H2C,
            H2D,
            H2S,
            P2S,
            Unknown -> false

            A1,
            A1Mini,
            P1S,
            P1P -> true
        }

    val printVolume
        get() = when (this) {
            // The three H2 variants each get their own volume, while all other models share one of
            // two cubes.
            H2D -> PrinterProfile.Volume(320f, 350f, 325f)
            H2C -> PrinterProfile.Volume(320f, 325f, 325f)
            H2S -> PrinterProfile.Volume(320f, 340f, 340f)

            X1C,
            X1E,
            P2S,
            P1S,
            P1P,
            A1,
            Unknown -> PrinterProfile.Volume(256f, 256f, 256f)

            A1Mini -> PrinterProfile.Volume(180f, 180f, 180f)
        }

    val hasAuxFan
        get() = when (this) {
            A1Mini,
            A1 -> false

            X1C,
            P1S,
            P1P,
            X1E,
            H2C,
            H2D,
            H2S,
            P2S,
            Unknown -> true
        }

    /**
     * P1P lacks a chamber fan like the A1 family, while P1S has one.
     */
    val hasChamberFan
        get() = when (this) {
            A1Mini,
            A1,
            P1P -> false

            X1C,
            X1E,
            H2C,
            H2D,
            H2S,
            P2S,
            P1S,
            Unknown -> true
        }

    val hasRtspCamera
        get() = when (this) {
            A1Mini,
            A1,
            P1S,
            P1P -> false

            X1C,
            X1E,
            H2C,
            H2D,
            H2S,
            P2S,
            Unknown -> true
        }

    val hasUsbStorageInsteadOfSdCard
        get() = when (this) {
            P2S -> true

            A1Mini,
            A1,
            X1C,
            X1E,
            P1P,
            P1S,
            H2C,
            H2D,
            H2S,
            Unknown -> false
        }

    /**
     * Only H2C and H2D report two extruders; all others, including Unknown, report one.
     */
    val extruderCount
        get() = when (this) {
            H2C,
            H2D -> 2

            A1Mini,
            A1,
            X1C,
            X1E,
            P1P,
            P1S,
            P2S,
            H2S,
            Unknown -> 1
        }
}
