package stubs.obico

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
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
import io.ktor.util.encodeBase64
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking

/**
 * STAND-IN for an Obico server, not the real service. It listens on 127.0.0.1; its tunnel page
 * (`GET /tunnels/new/?app=&platform=&success_redirect_url=`) makes a tunnel to the account's
 * printer, [printerUrl] (one tunnel per printer, kept in [tunnels]), and sends the browser back to
 * `success_redirect_url` with `tunnel_endpoint`: `http://<user>:<password>@127.0.0.1:<port>/tunnels/<id>/`.
 * A tunnel asks for its basic auth credentials, forwards every other request to the printer and
 * counts the bytes of both ways; `<tunnel>/_tsd_/tunnelusage/` answers that count and the monthly
 * allowance (`{"total", "monthly_cap"}`), `<tunnel>/_tsd_/prediction` the failure prediction for
 * the printer's print that the tunnel holds ([Tunnel.prediction], `{"normalized_p"}`). The app reaches it when the system property
 * `octoapp.obicoUrl` is set to its [url].
 */
class ObicoStandIn(private val printerUrl: String, private val monthlyCap: Long = 1L shl 30) : Closeable {

    class Tunnel(val id: String, val user: String, val password: String) {
        val bytes = AtomicLong()

        /** The failure prediction for the printer's running print, 0 (fine) to 1 (failing). */
        @Volatile var prediction = 0f
    }

    /** The tunnels made, by id. */
    val tunnels = ConcurrentHashMap<String, Tunnel>()

    private val client = HttpClient(OkHttp) { followRedirects = false }
    private lateinit var server: EmbeddedServer<*, *>

    /** The base URL, e.g. http://127.0.0.1:40123 */
    lateinit var url: String
        private set

    fun start(): ObicoStandIn {
        server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/tunnels/new/") {
                    val redirect = call.request.queryParameters["success_redirect_url"] ?: return@get call.respond(HttpStatusCode.BadRequest)
                    val tunnel = synchronized(tunnels) {
                        tunnels.values.firstOrNull() ?: Tunnel(UUID.randomUUID().toString().take(8), "tunnel", UUID.randomUUID().toString()).also { tunnels[it.id] = it }
                    }
                    val endpoint = url.replace("://", "://${tunnel.user}:${tunnel.password}@") + "/tunnels/${tunnel.id}/"
                    call.respondRedirect("$redirect?${listOf("tunnel_endpoint" to endpoint).formUrlEncode()}")
                }
                route("/tunnels/{id}/{path...}") {
                    handle {
                        val tunnel = tunnels[call.parameters["id"]] ?: return@handle call.respond(HttpStatusCode.NotFound)
                        if (call.request.headers[HttpHeaders.Authorization] != "Basic " + "${tunnel.user}:${tunnel.password}".encodeBase64()) {
                            return@handle call.respond(HttpStatusCode.Unauthorized)
                        }
                        val path = call.parameters.getAll("path").orEmpty().joinToString("/")
                        if (path.trimEnd('/') == "_tsd_/tunnelusage") {
                            return@handle call.respondText("""{"total":${tunnel.bytes.get()},"monthly_cap":$monthlyCap}""", ContentType.Application.Json)
                        }
                        if (path.trimEnd('/') == "_tsd_/prediction") {
                            return@handle call.respondText("""{"normalized_p":${tunnel.prediction}}""", ContentType.Application.Json)
                        }
                        val body = call.receive<ByteArray>()
                        val response = client.request("$printerUrl/$path" + call.request.queryString().let { if (it.isEmpty()) "" else "?$it" }) {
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

    override fun close() {
        server.stop(100, 500)
        client.close()
    }
}
