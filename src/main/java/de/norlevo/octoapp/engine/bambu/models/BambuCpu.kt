/*
 * Enumerates the CPU types a printer can have, with Unknown as its own entry.
 */
package de.norlevo.octoapp.engine.bambu.models

enum class BambuCpu {
    Unknown,
    ESP32,
    RV1126,
}
