package stubs.feed

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.Closeable
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * STAND-IN for the app's content feeds, not the real services. It listens on 127.0.0.1 and serves
 * what a test puts into [videos] and [articles]:
 * - `GET /playlistItems`: the tutorial videos as the items of a video playlist (YouTube Data API's
 *   shape: `snippet` with title, description and thumbnails, `contentDetails` with the video's id
 *   and publishing time);
 * - `GET /faq`: the help articles' ids and titles; `GET /faq/<id>`: one article, 404 for an
 *   unknown id.
 */
class FeedStandIn : Closeable {

    data class Video(val id: String, val title: String, val description: String, val publishedAt: Instant, val thumbnailUrl: String? = null)

    data class Article(val id: String, val title: String, val content: String, val youtubeUrl: String? = null)

    private lateinit var server: EmbeddedServer<*, *>

    val videos = mutableListOf<Video>()
    val articles = mutableMapOf<String, Article>()

    /** The base URL, e.g. http://127.0.0.1:40123; the playlist is under it, the articles under /faq. */
    lateinit var url: String
        private set

    fun start(): FeedStandIn {
        server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/playlistItems") {
                    val items = synchronized(videos) { videos.toList() }
                    val body = buildJsonObject {
                        put("kind", "youtube#playlistItemListResponse")
                        putJsonArray("items") {
                            items.forEach { video ->
                                addJsonObject {
                                    putJsonObject("snippet") {
                                        put("title", video.title)
                                        put("description", video.description)
                                        putJsonObject("thumbnails") {
                                            video.thumbnailUrl?.let { putJsonObject("high") { put("url", it); put("width", 480); put("height", 360) } }
                                        }
                                    }
                                    putJsonObject("contentDetails") {
                                        put("videoId", video.id)
                                        put("videoPublishedAt", video.publishedAt.toString())
                                    }
                                }
                            }
                        }
                    }
                    call.respondText(body.toString(), ContentType.Application.Json)
                }
                get("/faq") {
                    val list = synchronized(articles) { articles.values.toList() }
                    val body = buildJsonArray { list.forEach { addJsonObject { put("id", it.id); put("title", it.title) } } }
                    call.respondText(body.toString(), ContentType.Application.Json)
                }
                get("/faq/{id}") {
                    val article = synchronized(articles) { articles[call.parameters["id"]] }
                        ?: return@get call.respondText("""{"error":"Not found"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
                    val body = buildJsonObject {
                        put("id", article.id)
                        put("title", article.title)
                        put("content", article.content)
                        article.youtubeUrl?.let { put("youtubeUrl", it) }
                    }
                    call.respondText(body.toString(), ContentType.Application.Json)
                }
            }
        }.start(wait = false)
        val port = runBlocking { server.engine.resolvedConnectors().first().port }
        url = "http://127.0.0.1:$port"
        return this
    }

    override fun close() {
        server.stop(100, 500)
    }
}
