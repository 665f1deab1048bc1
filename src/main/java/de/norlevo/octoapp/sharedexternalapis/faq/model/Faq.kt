package de.norlevo.octoapp.sharedexternalapis.faq.model

import kotlinx.serialization.Serializable

/**
 * A help article; the list of all articles leaves their content empty. An article may come with a
 * video.
 */
@Serializable
data class Faq(
    val id: String,
    val title: String,
    val content: String = "",
    val youtubeUrl: String? = null,
    val youtubeThumbnailUrl: String? = null,
)
