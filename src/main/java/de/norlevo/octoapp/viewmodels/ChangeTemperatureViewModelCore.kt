/*
 * Applies a user-entered target temperature and an optional offset to one printer component of
 * this instance. setTemperature parses the text inputs, sends the target through one use case, and
 * then sends the offset through a second one only when an offset was given and the instance
 * supports offsets. Any exception, including a parse failure, is logged and reported instead of
 * being thrown to the caller.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.BaseChangeTemperaturesUseCase
import de.norlevo.octoapp.engine.models.system.SystemInfo
import io.github.aakira.napier.Napier

class ChangeTemperatureViewModelCore(instanceId: String) : BaseViewModelCore(instanceId = instanceId) {

    private val tag = "ChangeTemperatureViewModelCore"
    private val setTargetTemperaturesUseCase = SharedBaseInjector.get().setTargetTemperaturesUseCase()
    private val setTemperatureOffsetUseCase = SharedBaseInjector.get().setTemperatureOffsetUseCase()
    private val printerConfigRepository = SharedBaseInjector.get().printerConfigRepository
    /**
     * Null when the stored config, its system info or its capabilities are missing, and true only
     * when TemperatureOffset is listed.
     */
    val supportsOffset
        get() = printerConfigRepository.get(instanceId)?.systemInfo?.capabilities?.let { SystemInfo.Capability.TemperatureOffset in it }

    suspend fun setTemperature(component: String, target: String, offset: String?) = try {
        Napier.i(tag = tag, message = "Changing temperature for $component to temp=$target offset=$offset")
        // Blank input counts as zero, so " " becomes 0.0 and "210" becomes 210.0; non-numeric text
        // throws and lands in the catch below.
        val targetNumber = (target.takeIf { it.isNotBlank() } ?: "0").toFloat()
        // A null offset stays null so the offset step is skipped, while a blank one becomes 0.0.
        val offsetNumber = offset?.let { (offset.takeIf { it.isNotBlank() } ?: "0").toFloat() }
        setTargetTemperaturesUseCase.execute(
            param = BaseChangeTemperaturesUseCase.Params(
                temperature = BaseChangeTemperaturesUseCase.Temperature(
                    actualTemperature = targetNumber, component = component
                ),
                instanceId = instanceId,
            )
        )
        // Compared with true because supportsOffset is nullable; the offset is sent only after the
        // target call has returned.
        if (offsetNumber != null && supportsOffset == true) {
            setTemperatureOffsetUseCase.execute(
                param = BaseChangeTemperaturesUseCase.Params(
                    temperature = BaseChangeTemperaturesUseCase.Temperature(
                        actualTemperature = offsetNumber, component = component
                    ),
                    instanceId = instanceId,
                )
            )
        } else Unit
    } catch (e: Exception) {
        Napier.e(tag = tag, message = "Failed to apply temperatures", throwable = e)
        reportException(e)
    }
}
