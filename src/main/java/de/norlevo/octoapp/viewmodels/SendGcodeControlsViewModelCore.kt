package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.GcodeHistoryItem
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.ExecuteGcodeCommandUseCase
import de.norlevo.octoapp.base.usecase.GetGcodeShortcutsUseCase
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.macro.Macro
import de.norlevo.octoapp.base.data.repository.MacroGroupsRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * G-code sent by the user, typed, from the shortcuts of what was sent before, or the printer's
 * macros.
 */
class SendGcodeControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val tag = "SendGcodeControlsViewModelCore"
    private val getGcodeShortcutsUseCase = SharedBaseInjector.get().getGcodeShortcutsUseCase()
    private val executeGcodeCommandUseCase = SharedBaseInjector.get().executeGcodeCommandUseCase()
    private val macroGroupsRepository = SharedBaseInjector.get().macroGroupsRepository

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
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Napier.e(tag = tag, message = "Failed to send G-code", throwable = e)
        reportException(e)
    }

    /**
     * The printer's macros by group (its label first), in the groups' order; the hidden group's
     * macros are left out.
     */
    val macroGroups: Flow<List<Pair<String, List<Macro>>>> = combine(
        SharedBaseInjector.get().printerConfigRepository.instanceInformationFlow(instanceId).map { it?.macros.orEmpty() }.distinctUntilChanged(),
        macroGroupsRepository.updateFlow,
    ) { macros, _ ->
        val byGroup = macros.groupBy { macroGroupsRepository.getGroup(it.id) }
        macroGroupsRepository.getGroups().filter { it != MacroGroupsRepository.GroupHidden }.mapNotNull { group ->
            byGroup[group]?.let { macroGroupsRepository.getLabelFor(group).second to it }
        }
    }

    /**
     * Runs [macro] with the values of its [inputs] by name.
     */
    suspend fun execute(macro: Macro, inputs: Map<String, String>) = send(macro.createGcodeCommand(inputs))
}
