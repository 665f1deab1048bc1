/*
 * Turns the last received printer status into a busy check for HTTP transfers. It returns a
 * Centauri2PrinterBusyException for the given URL instead of throwing it, so the caller decides
 * when to raise it.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Status
import de.norlevo.octoapp.engine.centauri2.exceptions.Centauri2PrinterBusyException
import de.norlevo.octoapp.engine.models.event.Message
import io.ktor.http.Url

internal class CheckNotBusyLambda(private val httpUrl: Url) :
    suspend (Message.Current, Centauri2Status) -> Centauri2PrinterBusyException? {

    override suspend fun invoke(
        current: Message.Current,
        status: Centauri2Status
    ): Centauri2PrinterBusyException? {
        // An absent machine status counts as not busy.
        val machineStatus = status.runtimeState.machineStatus?.status
        // A known machine status other than 0 or 1 means the printer is busy
        return if (machineStatus != null && machineStatus != 0 && machineStatus != 1) {
            Centauri2PrinterBusyException(httpUrl)
        } else {
            null
        }
    }
}
