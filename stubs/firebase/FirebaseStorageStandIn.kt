package stubs.firebase

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.Closeable
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * STAND-IN for one bucket of Firebase Storage's REST API, not the real service. It listens on
 * 127.0.0.1 and keeps objects in memory: `POST <bucket>/o?uploadType=media&name=<name>` stores the
 * body and answers the object's metadata ({"name", "size"}), `GET <bucket>/o/<name>?alt=media`
 * returns the stored bytes (404 for an unknown name).
 */
class FirebaseStorageStandIn(private val bucket: String = "config-backups") : Closeable {

    private lateinit var server: EmbeddedServer<*, *>

    /** The objects stored, by name. */
    val objects = mutableMapOf<String, ByteArray>()

    /** The URL of the bucket's object list, e.g. http://127.0.0.1:40123/v0/b/config-backups/o */
    lateinit var url: String
        private set

    fun start(): FirebaseStorageStandIn {
        server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                post("/v0/b/$bucket/o") {
                    val name = call.request.queryParameters["name"]
                        ?: return@post call.respondText("""{"error":{"code":400,"message":"No name"}}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
                    val bytes = call.receive<ByteArray>()
                    synchronized(objects) { objects[name] = bytes }
                    call.respondText(buildJsonObject { put("name", name); put("size", bytes.size.toString()) }.toString(), ContentType.Application.Json)
                }
                get("/v0/b/$bucket/o/{name}") {
                    val bytes = synchronized(objects) { objects[call.parameters["name"]] }
                        ?: return@get call.respondText("""{"error":{"code":404,"message":"Not found"}}""", ContentType.Application.Json, HttpStatusCode.NotFound)
                    call.respondBytes(bytes, ContentType.Application.OctetStream)
                }
            }
        }.start(wait = false)
        val port = runBlocking { server.engine.resolvedConnectors().first().port }
        url = "http://127.0.0.1:$port/v0/b/$bucket/o"
        return this
    }

    override fun close() {
        server.stop(100, 500)
    }
}
