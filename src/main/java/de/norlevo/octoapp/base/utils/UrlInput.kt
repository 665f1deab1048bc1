package de.norlevo.octoapp.base.utils

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.sharedcommon.http.framework.toUrlOrNull

/**
 * Turns what a user typed as a printer's address into a URL, or null if it is none. An address
 * without a scheme is taken as http.
 */
@Suppress("UNUSED_PARAMETER")
fun urlFromStringInput(input: String, type: BackendType?): String? {
    val trimmed = input.trim()
    val withScheme = if (trimmed.contains("://")) trimmed else "http://$trimmed"
    return withScheme.toUrlOrNull()?.takeIf { it.host.isNotBlank() }?.toString()
}
