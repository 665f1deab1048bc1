package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.serialization.json.JsonElement

data class Centauri2Request(
    override val method: Command,
    val params: Map<String, JsonElement> = emptyMap(),
) : PrinterRequest<Centauri2Request.Command> {

    /**
     * Declared in the body, so the id is left out of data-class equals, hashCode and toString, and
     * copy() draws a new id.
     */
    override val id: String = nextId()

    override fun methodForLogging(): String = "mqtt://${method.name}"

    /**
     * Empty params log as an empty string; params x=1 and y=2 log as "{x=1, y=2}".
     */
    override fun bodyForLogging(): String =
        if (params.isEmpty()) "" else params.entries.joinToString(", ", "{", "}") { "${it.key}=${it.value}" }

    /**
     * Commands known to the printer; [value] is the numeric command code.
     */
    enum class Command(val value: Int) {
        GetAttributes(1001),
        GetStatus(1002),
        StartPrint(1020),
        PausePrint(1021),
        StopPrint(1022),
        ResumePrint(1023),
        HomeAxes(1026),
        MoveAxes(1027),
        SetTemperature(1028),
        SetLight(1029),
        SetFanSpeed(1030),
        SetPrintSpeed(1031),
        GetPrintTaskList(1036),
        GetPrintTaskDetail(1037),
        DeletePrintTask(1038),
        VideoStream(1042),
        UpdatePrinterName(1043),

        GetFileList(1044),
        GetFileThumbnail(1045),
        GetFileDetail(1046),
        DeleteFile(1047),
        GetTimeLapseVideoList(1051),
        DownloadFile(1057),
        CancelDownload(1058),

        LoadFilament(2001),
        UnloadFilament(2002),
        SetFilamentInfo(2003),
        SetAutoRefill(2004),
        GetCanvasStatus(2005),

        OnPrinterStatus(6000),
        OnPrinterAttributes(6008),
        ;

        companion object {
            /**
             * Scans the entries in order and returns null for codes not listed, such as 1003.
             */
            fun fromValue(value: Int): Command? = entries.firstOrNull { it.value == value }
        }
    }

    companion object {
        private val counter = MutableStateFlow(0)

        /**
         * getAndUpdate is atomic, so concurrent requests never share an id; the first request gets
         * "0", the next "1".
         */
        private fun nextId() = counter.getAndUpdate { it + 1 }.toString()
    }
}
