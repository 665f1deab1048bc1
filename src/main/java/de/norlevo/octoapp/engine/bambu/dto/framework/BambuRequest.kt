package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.serialization.json.JsonElement

data class BambuRequest(
    override val method: String,
    val signatureNeeded: Boolean = false,
    val params: Map<String, JsonElement> = emptyMap(),
) : PrinterRequest<String> {
    companion object {
        private var runtimeId: String = (0..Int.MAX_VALUE).random().toString(16)
        private var counter = MutableStateFlow(0)
    }

    /**
     * Declared in the body, so equals and hashCode ignore it and copy() draws a fresh id; the
     * first request gets "1".
     */
    override val id: String = counter.updateAndGet { it + 1 }.toString()
    override fun bodyForLogging() = params.toString()
    override fun methodForLogging() = "mqtt://$method"
}
