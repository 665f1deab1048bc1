package de.norlevo.octoapp.engine.centauri.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement
import java.util.UUID
import kotlin.time.Clock

@Suppress("MagicNumber")
data class CentauriRequest(
    override val method: Command,
    val params: Map<String, JsonElement> = mapOf(),
) : PrinterRequest<CentauriRequest.Command> {

    /**
     * Declared in the body, not the constructor, so equals, hashCode and copy ignore it, and
     * copy() draws a fresh UUID.
     */
    override val id: String = UUID.randomUUID().toString()
    val timestamp = Clock.System.now().epochSeconds

    companion object {
        private var runtimeId = (0..Int.MAX_VALUE).random().toString(16)
        private var counter = MutableStateFlow(0)
    }

    override fun bodyForLogging(): String = params.toString()

    override fun methodForLogging() = "ws://${method.name}"

    /**
     * Declaration order does not follow the codes (PausePrint 129 comes after ContinuePrint 131),
     * so ordinal never stands in for cmdValue.
     */
    enum class Command(val cmdValue: Int) {
        PushStatus(0),
        PushAttributes(1),
        ContinuePrint(131),
        PausePrint(129),
        StopPrint(130),
        MovePrintHead(401),
        HomePrintHead(402),
        SetValues(403),
        ListFiles(258),
        StartPrint(128),
        DeleteFile(259),
        SetTimelapse(387),
        SetWebcam(386),
        GetHistory(320),
        GetHistoryDetails(321),
        PrepareTimelapseExport(323),
        GetFileInfo(260),
        TerminateFileTransfer(255)
    }
}
