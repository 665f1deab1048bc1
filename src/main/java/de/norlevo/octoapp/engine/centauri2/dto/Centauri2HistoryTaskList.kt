/*
 * Deserialized history task list; an absent history_task_list key yields an empty list, and an
 * absent total yields null.
 */
package de.norlevo.octoapp.engine.centauri2.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Centauri2HistoryTaskList(
    @SerialName("history_task_list") val historyTaskList: List<Centauri2HistoryTask> = emptyList(),
    val total: Int? = null
)
