/*
 * Deserializes a reply whose HistoryData field holds a list of history entries as strings.
 */
package de.norlevo.octoapp.engine.centauri.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CentauriHistoryList(
    @SerialName("HistoryData") val historyData: List<String>
)
