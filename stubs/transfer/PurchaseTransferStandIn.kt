package stubs.transfer

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.Closeable
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * STAND-IN for the purchase transfer functions, not the real service. It listens on 127.0.0.1 and
 * keeps the transfers in memory:
 * - `POST /transferPurchaseAnnounce` ({platform, productId, purchaseToken, transactionId}) keeps
 *   the purchase under a transfer id and answers {success, transferId}; the same token gets the
 *   same id, and 403 once that transfer was redeemed;
 * - `POST /transferPurchaseRedeem` ({targetPlatform, transferId}) answers the purchase's product
 *   ({success, transferProductId}) once, then 403; 404 for an unknown id.
 */
class PurchaseTransferStandIn : Closeable {

    data class Transfer(val platform: String, val productId: String, val purchaseToken: String, val transactionId: String, var redeemedBy: String? = null)

    private lateinit var server: EmbeddedServer<*, *>

    /** The transfers announced, by id. */
    val transfers = mutableMapOf<String, Transfer>()

    /** The base URL of the functions, e.g. http://127.0.0.1:40123 */
    lateinit var url: String
        private set

    fun start(): PurchaseTransferStandIn {
        server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                post("/transferPurchaseAnnounce") {
                    val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                    fun field(name: String) = body.getValue(name).jsonPrimitive.content
                    val token = field("purchaseToken")
                    val (id, transfer) = synchronized(transfers) {
                        transfers.entries.firstOrNull { it.value.purchaseToken == token }?.toPair()
                            ?: (UUID.randomUUID().toString() to Transfer(field("platform"), field("productId"), token, field("transactionId"))).also { transfers += it }
                    }
                    if (transfer.redeemedBy != null) return@post call.respondText("""{"success":false}""", ContentType.Application.Json, HttpStatusCode.Forbidden)
                    call.respondText(buildJsonObject { put("success", true); put("transferId", id) }.toString(), ContentType.Application.Json)
                }
                post("/transferPurchaseRedeem") {
                    val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                    val target = body.getValue("targetPlatform").jsonPrimitive.content
                    val id = body.getValue("transferId").jsonPrimitive.content
                    val (status, productId) = synchronized(transfers) {
                        val transfer = transfers[id]
                        when {
                            transfer == null -> HttpStatusCode.NotFound to null
                            transfer.redeemedBy != null -> HttpStatusCode.Forbidden to null
                            else -> HttpStatusCode.OK to transfer.productId.also { transfer.redeemedBy = target }
                        }
                    }
                    if (productId == null) return@post call.respondText("""{"success":false}""", ContentType.Application.Json, status)
                    call.respondText(buildJsonObject { put("success", true); put("transferProductId", productId) }.toString(), ContentType.Application.Json)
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
