/*
 * Lets the user read and set one channel (r, g, b or w) of a power device's color, shown as a
 * whole number from 0 to 255 while the device works with fractions. currentValue turns the
 * device's color flow into that number, and rightDetail reuses it for display. onValidateInput
 * gates what is typed. onNewInput reads the current color, replaces only this item's channel, and
 * writes the whole color back.
 */
package de.norlevo.octoapp.menu.main.printer

import de.norlevo.octoapp.base.usecase.GetPowerDevicesUseCase
import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import kotlin.math.roundToInt
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

internal class SetColorComponentMenuItem(
    val uniqueDeviceId: String,
    val instanceId: String,
    val componentIndex: Int,
) : InputMenuItem {

    init {
        // Each index picks one channel, so any other value throws IllegalArgumentException at
        // construction.
        require(componentIndex in 0..3) { "Invalid index: $componentIndex" }
    }

    override val canBePinned = false
    override val itemId = "color-componet-$componentIndex"
    override var groupId = "color"
    override val order = componentIndex
    override val style = MenuItemStyle.Printer
    override val icon = MenuIcon.Color
    override val inputHint = "0 - 255"
    override val keyboardType = InputMenuItem.KeyboardType.Numbers
    override val title = when (componentIndex) {
        0 -> getString("power_menu___color_r")
        1 -> getString("power_menu___color_g")
        2 -> getString("power_menu___color_b")
        3 -> getString("power_menu___color_w")
        else -> ""
    }

    // Emits the selected color component scaled to 0..255, or "" if the device state can't be read
    override val currentValue: Flow<String> = flow {
        val (_, colorFlow) = requireNotNull(findDevice(uniqueDeviceId, instanceId))
        colorFlow().map {
            // Only the first color entry is read. A state that is not Color throws here and ends
            // in the catch below, e.g. a fraction of 0.5 gives 127.5, rounded to "128".
            val color = (it as GetPowerDevicesUseCase.PowerState.Color).colors.first()
            val component = when (componentIndex) {
                0 -> color.r
                1 -> color.g
                2 -> color.b
                3 -> color.w
                else -> 0f
            }
            (component * 255).roundToInt().toString()
        }.let { emitAll(it) }
    }.catch {
        // A missing device also lands here, so the flow emits "" once instead of failing.
        Napier.e("Failure in flow", it, tag = "SetColorComponentMenuItem")
        emit("")
    }
    /**
     * Shows e.g. "128 / 255", or " / 255" after a failure.
     */
    override val rightDetail = currentValue.map {
        "$it / 255"
    }
    override suspend fun onValidateInput(input: String, inputAsNumber: Float?): String? = inputAsNumber.let {
        // Bounds are inclusive, and null (non-numeric input) is rejected; returning null accepts
        // the input.
        val valid = it != null && it >= 0 && it <= 255f
        if (valid) {
            null
        } else {
            getString("error_please_enter_a_value")
        }
    }

    override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) {
        val (device, _) = requireNotNull(findDevice(uniqueDeviceId, instanceId))
        // E.g. input 128 gives about 0.502.
        val fraction = requireNotNull(inputAsNumber) / 255f
        // Waits at most five seconds for a non-null color, otherwise withTimeout throws. The other
        // three channels keep their current values.
        withTimeout(5.toDuration(DurationUnit.SECONDS)) {
            device.colorFlow().filterNotNull().first()
        }.first().let { color ->
            color.copy(
                r = if (componentIndex == 0) fraction else color.r,
                g = if (componentIndex == 1) fraction else color.g,
                b = if (componentIndex == 2) fraction else color.b,
                w = if (componentIndex == 3) fraction else color.w,
            )
        }.let { device.setColor(it) }
    }
}
