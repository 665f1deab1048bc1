package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.GcodeHistoryItem
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.ExecuteGcodeCommandUseCase
import de.norlevo.octoapp.base.usecase.GetGcodeShortcutsUseCase
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * G-code sent by the user, typed or from the shortcuts of what was sent before.
 */
class SendGcodeControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val tag = "SendGcodeControlsViewModelCore"
    private val getGcodeShortcutsUseCase = SharedBaseInjector.get().getGcodeShortcutsUseCase()
    private val executeGcodeCommandUseCase = SharedBaseInjector.get().executeGcodeCommandUseCase()

    val shortcuts: Flow<List<GcodeHistoryItem>> = flow { emitAll(getGcodeShortcutsUseCase.execute(GetGcodeShortcutsUseCase.Params(instanceId))) }

    /**
     * Sends [command], one line or several; failures are reported, not thrown.
     */
    suspend fun send(command: String) = try {
        val lines = command.lines().map { it.trim() }.filter { it.isNotEmpty() }
        executeGcodeCommandUseCase.execute(
            ExecuteGcodeCommandUseCase.Param(
                command = lines.singleOrNull()?.let { GcodeCommand.Single(it) } ?: GcodeCommand.Batch(lines),
                fromUser = true,
                instanceId = instanceId,
            )
        )
    } catch (e: Exception) {
        Napier.e(tag = tag, message = "Failed to send G-code", throwable = e)
        reportException(e)
    }
}
