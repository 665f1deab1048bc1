package stubs.obico

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.contentType
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.queryString
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import javax.imageio.ImageIO
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import io.ktor.client.plugins.websocket.WebSockets as ClientWebSockets

/**
 * STAND-IN for an Obico server's tunnel to one printer, not the real service. On 127.0.0.1,
 * [tunnelUrl] (`/tunnels/<id>/`) forwards HTTP requests and websockets to [printerUrl], except
 * `_tsd_/webcam/<index>`, which Obico answers itself: `{"snapshot": <url>}` with the URL of the
 * latest frame it holds of that webcam (a green JPEG it serves at `/snapshots/<id>/<index>.jpg`),
 * or `{"snapshot": null}` while it is not [watching] the printer.
 */
class ObicoTunnelStandIn(private val printerUrl: String, private val id: String = "printer1") : Closeable {

    /** Whether Obico watches the printer's webcam and so holds frames of it. */
    @Volatile
    var watching = true

    private val client = HttpClient(OkHttp) {
        followRedirects = false
        install(ClientWebSockets)
    }
    private lateinit var server: EmbeddedServer<*, *>

    /** The base URL, e.g. http://127.0.0.1:40123 */
    lateinit var url: String
        private set
    val tunnelUrl get() = "$url/tunnels/$id/"

    fun start(): ObicoTunnelStandIn {
        server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                get("/tunnels/$id/_tsd_/webcam/{index}") {
                    val snapshot = "\"$url/snapshots/$id/${call.parameters["index"]}.jpg\"".takeIf { watching } ?: "null"
                    call.respondText("""{"snapshot":$snapshot}""", ContentType.Application.Json)
                }
                get("/snapshots/$id/{file}") { call.respondBytes(frame(), ContentType.Image.JPEG) }
                webSocket("/tunnels/$id/{path...}") {
                    val server = this
                    client.webSocket(printerUrl.replaceFirst("http", "ws") + call.parameters.getAll("path").orEmpty().joinToString("/")) {
                        val toServer = launch { for (frame in incoming) if (frame is Frame.Text) server.send(Frame.Text(frame.readText())) }
                        for (frame in server.incoming) if (frame is Frame.Text) send(Frame.Text(frame.readText()))
                        toServer.cancel()
                    }
                }
                route("/tunnels/$id/{path...}") {
                    handle {
                        val path = call.parameters.getAll("path").orEmpty().joinToString("/")
                        val body = call.receive<ByteArray>()
                        val response = client.request(printerUrl + path + call.request.queryString().let { if (it.isEmpty()) "" else "?$it" }) {
                            method = call.request.httpMethod
                            headers {
                                call.request.headers.forEach { name, values ->
                                    if (name !in listOf(HttpHeaders.Host, HttpHeaders.ContentType, HttpHeaders.ContentLength, HttpHeaders.TransferEncoding)) appendAll(name, values)
                                }
                            }
                            if (body.isNotEmpty()) setBody(ByteArrayContent(body, call.request.contentType()))
                        }
                        call.respondBytes(response.bodyAsBytes(), response.contentType(), response.status)
                    }
                }
            }
        }.start(wait = false)
        url = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }
        return this
    }

    private fun frame(): ByteArray {
        val image = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 36) image.setRGB(x, y, 0x00FF00)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    override fun close() {
        server.stop(100, 500)
        client.close()
    }
}
