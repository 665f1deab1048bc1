package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Centauri2Status : PrinterStatus {

    @Serializable
    data class Led(
        @SerialName("status")
        val status: Int? = null,
    ) {
        /**
         * Only a status of exactly 1 counts as on, so a null status or any other value reads as
         * off.
         */
        val isOn: Boolean get() = status == 1

        // Missing values are taken over from the previous state
        fun backfill(previous: Led) = Led(
            status = status ?: previous.status
        )
    }

    /**
     * An empty exceptionStatus list is not null, so backfill keeps it and clears the previous
     * exceptions; only an absent field keeps the older list.
     */
    @Serializable
    data class MachineStatus(
        @SerialName("status")
        val status: Int? = null,
        @SerialName("sub_status")
        val subStatus: Int? = null,
        @SerialName("progress")
        val printProgress: Int? = null,
        @SerialName("exception_status")
        val exceptionStatus: List<Int>? = null,
    ) {
        // Missing values are taken over from the previous state
        fun backfill(previous: MachineStatus) = MachineStatus(
            status = status ?: previous.status,
            subStatus = subStatus ?: previous.subStatus,
            printProgress = printProgress ?: previous.printProgress,
            exceptionStatus = exceptionStatus ?: previous.exceptionStatus
        )
    }

}
