/*
 * Fetches the playlist named by the companion playlistId, using the companion apiKey, through the
 * shared JSON client. It keeps only items that have a video id and a publish date. These become
 * Tutorials with a watch URL and are sorted newest first.
 */
package de.norlevo.octoapp.sharedexternalapis.tutorials

import de.norlevo.octoapp.sharedexternalapis.http.ExternalApiHttpClient
import de.norlevo.octoapp.sharedexternalapis.tutorials.dto.YoutubePlaylist
import de.norlevo.octoapp.sharedexternalapis.tutorials.model.Tutorial
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

/**
 * The tutorial videos: the items of the app's video playlist, newest first.
 */
class TutorialApi {

    companion object {
        /**
         * The playlist service; the system property octoapp.tutorialsUrl points it elsewhere.
         */
        val baseUrl get() = System.getProperty("octoapp.tutorialsUrl") ?: "https://www.googleapis.com/youtube/v3/"
        /**
         * Both vars are read on every call, so a change applies to the next getTutorials.
         */
        var playlistId = "tutorials"
        var apiKey = ""
    }

    private val httpClient by lazy { ExternalApiHttpClient() }

    /**
     * baseUrl is read on each call, so the system property can redirect later requests.
     */
    suspend fun getTutorials(): List<Tutorial> = httpClient.get("${baseUrl.trimEnd('/')}/playlistItems") {
        parameter("part", "snippet,contentDetails")
        // Only this one page of at most 50 items is requested; later items are not fetched.
        parameter("maxResults", 50)
        parameter("playlistId", playlistId)
        parameter("key", apiKey)
    }.body<YoutubePlaylist>().items.mapNotNull { item ->
        val videoId = item.contentDetails?.videoId ?: return@mapNotNull null
        // An item without a publish date is also dropped. A missing snippet gives an empty title,
        // an empty description and no thumbnails.
        Tutorial(
            title = item.snippet?.title ?: "",
            description = item.snippet?.description ?: "",
            thumbnails = item.snippet?.thumbnails?.values?.map { Tutorial.Thumbnail(it.url, it.width, it.height) } ?: emptyList(),
            publishedAt = item.contentDetails.videoPublishedAt ?: return@mapNotNull null,
            url = "https://www.youtube.com/watch?v=$videoId",
        )
    }.sortedByDescending { it.publishedAt }
}
