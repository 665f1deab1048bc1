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
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.contentType
import io.ktor.http.formUrlEncode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.queryString
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.encodeBase64
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import io.ktor.client.plugins.websocket.WebSockets as ClientWebSockets

/**
 * STAND-IN for an Obico server, not the real service. It listens on 127.0.0.1; its tunnel page
 * (`GET /tunnels/new/?app=&platform=&success_redirect_url=`) makes a tunnel to the account's
 * printer, [printerUrl] (one tunnel per printer, kept in [tunnels]), and sends the browser back to
 * `success_redirect_url` with `tunnel_endpoint`: `http://<user>:<password>@127.0.0.1:<port>/tunnels/<id>/`.
 * A tunnel asks for its basic auth credentials, forwards every other request and websocket to the
 * printer and counts the bytes of both ways; `<tunnel>/_tsd_/tunnelusage/` answers that count and
 * the monthly allowance (`{"total", "monthly_cap"}`), `<tunnel>/_tsd_/prediction` the failure
 * prediction for the printer's print that the tunnel holds ([Tunnel.prediction], `{"normalized_p"}`),
 * `<tunnel>/_tsd_/webcam/<index>` the URL of the latest frame Obico holds of that webcam
 * (`{"snapshot"}`, a green JPEG it serves at `/snapshots/<id>/<index>.jpg`), or null while it is
 * not [Tunnel.watching] the printer. The app reaches the tunnel page when the system property
 * `octoapp.obicoUrl` is set to its [url], or a tunnel as a printer's alternative URL marked `obico`.
 */
class ObicoStandIn(private val printerUrl: String, private val monthlyCap: Long = 1L shl 30) : Closeable {

    class Tunnel(val id: String, val user: String, val password: String) {
        val bytes = AtomicLong()

        /** The failure prediction for the printer's running print, 0 (fine) to 1 (failing). */
        @Volatile var prediction = 0f

        /** Whether Obico watches the printer's webcam and so holds frames of it. */
        @Volatile var watching = true
    }

    /** The tunnels made, by id. */
    val tunnels = ConcurrentHashMap<String, Tunnel>()

    private val client = HttpClient(OkHttp) {
        followRedirects = false
        install(ClientWebSockets)
    }
    private lateinit var server: EmbeddedServer<*, *>

    /** The base URL, e.g. http://127.0.0.1:40123 */
    lateinit var url: String
        private set

    /** The printer's tunnel, made on first use. */
    fun tunnel(): Tunnel = synchronized(tunnels) {
        tunnels.values.firstOrNull() ?: Tunnel(UUID.randomUUID().toString().take(8), "tunnel", UUID.randomUUID().toString()).also { tunnels[it.id] = it }
    }

    /** The tunnel's address with its credentials, as the app keeps it. */
    fun endpoint(tunnel: Tunnel) = url.replace("://", "://${tunnel.user}:${tunnel.password}@") + "/tunnels/${tunnel.id}/"

    // The tunnel of the call's id when its credentials are given
    private fun ApplicationCall.tunnel() = tunnels[parameters["id"]]?.takeIf {
        request.headers[HttpHeaders.Authorization] == "Basic " + "${it.user}:${it.password}".encodeBase64()
    }

    private fun ApplicationCall.printerPath() = printerUrl.trimEnd('/') + "/" + parameters.getAll("path").orEmpty().joinToString("/")

    fun start(): ObicoStandIn {
        server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                get("/tunnels/new/") {
                    val redirect = call.request.queryParameters["success_redirect_url"] ?: return@get call.respond(HttpStatusCode.BadRequest)
                    call.respondRedirect("$redirect?${listOf("tunnel_endpoint" to endpoint(tunnel())).formUrlEncode()}")
                }
                get("/snapshots/{id}/{file}") { call.respondBytes(frame(), ContentType.Image.JPEG) }
                webSocket("/tunnels/{id}/{path...}") {
                    val tunnel = call.tunnel() ?: return@webSocket close()
                    val server = this
                    client.webSocket(call.printerPath().replaceFirst("http", "ws")) {
                        val toServer = launch {
                            for (frame in incoming) if (frame is Frame.Text) frame.readText().also { tunnel.bytes.addAndGet(it.length.toLong()) }.let { server.send(Frame.Text(it)) }
                        }
                        for (frame in server.incoming) if (frame is Frame.Text) frame.readText().also { tunnel.bytes.addAndGet(it.length.toLong()) }.let { send(Frame.Text(it)) }
                        toServer.cancel()
                    }
                }
                route("/tunnels/{id}/{path...}") {
                    handle {
                        val tunnel = call.tunnel() ?: return@handle call.respond(HttpStatusCode.Unauthorized)
                        val path = call.parameters.getAll("path").orEmpty().joinToString("/")
                        if (path.trimEnd('/') == "_tsd_/tunnelusage") {
                            return@handle call.respondText("""{"total":${tunnel.bytes.get()},"monthly_cap":$monthlyCap}""", ContentType.Application.Json)
                        }
                        if (path.trimEnd('/') == "_tsd_/prediction") {
                            return@handle call.respondText("""{"normalized_p":${tunnel.prediction}}""", ContentType.Application.Json)
                        }
                        if (path.startsWith("_tsd_/webcam/")) {
                            val snapshot = "\"$url/snapshots/${tunnel.id}/${path.substringAfterLast('/')}.jpg\"".takeIf { tunnel.watching } ?: "null"
                            return@handle call.respondText("""{"snapshot":$snapshot}""", ContentType.Application.Json)
                        }
                        val body = call.receive<ByteArray>()
                        val response = client.request(call.printerPath() + call.request.queryString().let { if (it.isEmpty()) "" else "?$it" }) {
                            method = call.request.httpMethod
                            headers {
                                call.request.headers.forEach { name, values ->
                                    if (name !in listOf(HttpHeaders.Host, HttpHeaders.Authorization, HttpHeaders.ContentType, HttpHeaders.ContentLength, HttpHeaders.TransferEncoding)) appendAll(name, values)
                                }
                            }
                            if (body.isNotEmpty()) setBody(ByteArrayContent(body, call.request.contentType()))
                        }
                        val answer = response.bodyAsBytes()
                        tunnel.bytes.addAndGet(body.size.toLong() + answer.size)
                        call.respondBytes(answer, response.contentType(), response.status)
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
