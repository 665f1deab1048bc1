package stubs.octoeverywhere

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.formUrlEncode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

/**
 * STAND-IN for the OctoEverywhere cloud, not the real service. It listens on 127.0.0.1; its app
 * portal (`GET /appportal/v1/?appid=&returnUrl=`) links the account's printer to the asking app:
 * it makes an app token and a remote URL on this server with basic auth credentials, keeps them in
 * [links], and sends the browser back to `returnUrl` with them (`success`, `url`,
 * `authbasichttpuser`, `authbasichttppassword`, `appApiToken`). The remote URL is not served.
 * Its Gadget (`GET /api/gadget/status` with the `AppToken` header) rates the print of a linked
 * printer from [ratings], with the status and colour that go with the rating; an unknown token
 * gets 401.
 * The app reaches it when the system property `octoapp.octoEverywhereUrl` is set to its [url].
 */
class OctoEverywhereStandIn : Closeable {

    data class Link(val appId: String, val printerId: String, val url: String, val user: String, val password: String)

    /** The printers linked to apps, by the app token handed out with them. */
    val links = ConcurrentHashMap<String, Link>()

    /** The Gadget's rating of each linked printer's print, 0 (failing) to 10 (fine), by app token; 10 unless set. */
    val ratings = ConcurrentHashMap<String, Int>()

    private lateinit var server: EmbeddedServer<*, *>

    /** The base URL, e.g. http://127.0.0.1:40123 */
    lateinit var url: String
        private set

    fun start(): OctoEverywhereStandIn {
        server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/appportal/v1/") {
                    val query = call.request.queryParameters
                    val appId = query["appid"] ?: return@get call.respond(HttpStatusCode.BadRequest)
                    val returnUrl = query["returnUrl"] ?: return@get call.respond(HttpStatusCode.BadRequest)
                    val printerId = UUID.randomUUID().toString().take(8)
                    val token = UUID.randomUUID().toString()
                    val link = Link(appId, printerId, "$url/printers/$printerId/", "app-$printerId", UUID.randomUUID().toString())
                    links[token] = link
                    val answer = listOf(
                        "success" to "true", "url" to link.url, "authbasichttpuser" to link.user,
                        "authbasichttppassword" to link.password, "appApiToken" to token,
                    )
                    call.respondRedirect("$returnUrl?${answer.formUrlEncode()}")
                }
                get("/api/gadget/status") {
                    val token = call.request.headers["AppToken"]?.takeIf { links.containsKey(it) } ?: return@get call.respond(HttpStatusCode.Unauthorized)
                    val rating = ratings[token] ?: 10
                    val (status, color) = when {
                        rating >= 7 -> "Looking good" to "g"
                        rating >= 4 -> "Might be failing" to "y"
                        else -> "Likely failing" to "r"
                    }
                    call.respondText("""{"Result":{"Status":"$status","StatusColor":"$color","Rating":$rating}}""", ContentType.Application.Json)
                }
            }
        }.start(wait = false)
        url = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }
        return this
    }

    override fun close() {
        server.stop(100, 500)
    }
}
