package de.norlevo.octoapp.engine.framework.json

import kotlinx.serialization.json.Json

/**
 * The JSON format of all engines: printers add fields over time and send odd values, so unknown
 * keys are ignored and wrong-typed or null values for fields with defaults take the default.
 */
val engineJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    explicitNulls = false
}
