package de.norlevo.octoapp.base.data.models

/**
 * How a webcam image fills its frame, stored by ordinal in the printer's app settings.
 */
enum class ScaleType {
    Fit,
    Fill,
}
