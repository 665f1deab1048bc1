package stubs.bambuwiki

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

/**
 * STAND-IN for the Bambu Lab wiki's HMS pages, not the real site. On 127.0.0.1, `GET /en/hms/home`
 * is the index: a blockquote for each code in [codes] (written as the wiki does,
 * `0701_2000_0002_0002`) with the code and its title in bold and a link to the code's page for
 * each printer series it has ([series]); `GET /en/<series>/troubleshooting/hmscode/<code>` serves
 * that page (404 for a code it lacks). The app reads the wiki here when the system property
 * `octoapp.bambuWikiUrl` is set to its [url].
 */
class BambuWikiStandIn : Closeable {

    /** The HMS codes the wiki explains, with their titles. */
    val codes = ConcurrentHashMap<String, String>()
    private val series = mapOf("x1" to "X1 series", "p1" to "P1 series", "a1" to "A1 series")
    private lateinit var server: EmbeddedServer<*, *>

    /** The base URL, e.g. http://127.0.0.1:40123 */
    lateinit var url: String
        private set

    fun start(): BambuWikiStandIn {
        server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/en/hms/home") {
                    val blocks = codes.entries.sortedBy { it.key }.joinToString("\n") { (code, title) ->
                        val links = series.entries.joinToString(" ") { (path, name) -> """<a href="/en/$path/troubleshooting/hmscode/$code">$name</a>""" }
                        "<blockquote><p><strong>HMS_$code: $title</strong></p><p>$links</p></blockquote>"
                    }
                    call.respondText("<html><body><h1>HMS</h1>\n$blocks\n</body></html>", ContentType.Text.Html)
                }
                get("/en/{series}/troubleshooting/hmscode/{code}") {
                    val title = codes[call.parameters["code"]]?.takeIf { call.parameters["series"] in series } ?: return@get call.respond(HttpStatusCode.NotFound)
                    call.respondText("<html><body><h1>$title</h1></body></html>", ContentType.Text.Html)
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
