package de.norlevo.octoapp.sharedcommon.io

import kotlinx.serialization.json.Json

/**
 * Json for stored values: tolerant of fields added or removed between app versions.
 */
val settingsJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
    coerceInputValues = true
}
