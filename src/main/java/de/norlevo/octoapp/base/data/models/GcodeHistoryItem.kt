/*
 * A sent G-code command in the history, optionally marked favourite.
 */
package de.norlevo.octoapp.base.data.models

data class GcodeHistoryItem(
    val command: String,
    val isFavorite: Boolean = false,
)
