/*
 * Lists the printer's power devices in a controls card, driven by a PowerDeviceControlsState that
 * rememberPowerDeviceControlsState builds over a view model for each printer. Each row derives on,
 * off or unknown from the kind of the device's state, then shows a status line, a switch and, for
 * RGBW devices, a colour swatch. Controllable percentage devices also get a slider. The slider
 * keeps a local target and status text while dragged and hands them to applyPercentageValue on
 * release. Every device action is a suspend call launched in the composition's coroutine scope.
 */
package de.norlevo.baseui.compose.controls.powerdevices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.menu.LocalAndroidMenuHost
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.menu.main.printer.PowerDeviceColorMenu
import de.norlevo.octoapp.viewmodels.PowerDevicesControlsViewModelCore.State.Device
import de.norlevo.octoapp.viewmodels.PowerDevicesControlsViewModelCore.State.Device.DeviceState
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The printer's power devices, lights and fans, hidden while it has none: each with its state and
 * a switch; a tap on an on/off device toggles it, a PWM device or fan has a slider, and an RGBW
 * device's colour opens its colour menu.
 */
@Composable
fun PowerDeviceControls(state: PowerDeviceControlsState, editState: EditState) {
    if (state.devices.isEmpty()) return
    ControlsScaffold(title = stringResource(R.string.power_devices___title), editState = editState, testTag = "power-devices") {
        // key(device.id) ties each row's remembered slider and status state to the device rather
        // than its position. The index is still passed because the slider's apply step reads the
        // device back from the list.
        state.devices.forEachIndexed { index, device -> key(device.id) { PowerDevice(state, index, device) } }
    }
}

@Composable
private fun PowerDevice(state: PowerDeviceControlsState, index: Int, device: Device) {
    val scope = rememberCoroutineScope()
    // This is the slider's position while dragging; it is used only while editing is true.
    val target = remember { mutableFloatStateOf(0f) }
    // This is set on the first drag. While it is true, the slider shows target instead of the
    // value the device reports.
    val editing = remember { mutableStateOf(false) }
    // This disables the switch and the slider; applyPercentageValue drives it through setLoading.
    val loading = remember { mutableStateOf(false) }
    // When set, this replaces the derived status text, e.g. with the dragged percentage.
    val statusOverride = remember { mutableStateOf<String?>(null) }
    val percent = stringResource(R.string.power_devices___percent)
    val deviceState = device.state
    // A null result means unknown: an RGBW device with no channels, or a percentage device without
    // a value. RGBW counts as on when any channel is above zero; a percentage device counts as on
    // when its value is above 0.
    val isOn = when (deviceState) {
        is DeviceState.Rgbw -> deviceState.channels.takeIf { it.isNotEmpty() }?.any { it > 0 }
        is DeviceState.Percentage -> deviceState.value?.let { it > 0f }
        is DeviceState.OneOff -> deviceState.state
    }
    // Only controllable on/off devices react to a tap on the row. Other devices are changed
    // through the switch, the slider or the colour button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("power-device:${device.id}")
            .clickable(enabled = device.isControllable && deviceState is DeviceState.OneOff) { scope.launch { state.toggle(device) } },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    ) {
        Column(Modifier.weight(1f)) {
            Text(text = device.displayName, style = OctoAppTheme.typography.base)
            Text(
                text = statusOverride.value ?: when {
                    // A known percentage wins over on/off: a value of 0.42 fills the format with
                    // 42.
                    deviceState is DeviceState.Percentage && deviceState.value != null -> percent.format((deviceState.value * 100).roundToInt())
                    isOn == null -> stringResource(R.string.power_devices___unknown)
                    isOn -> stringResource(R.string.power_devices___on)
                    else -> stringResource(R.string.power_devices___off)
                },
                style = OctoAppTheme.typography.labelSmall,
                modifier = Modifier.testTag("power-device-state:${device.id}"),
            )
        }
        if (deviceState is DeviceState.Rgbw) ColorButton(device, deviceState)
        // An unknown state shows as unchecked.
        Switch(
            checked = isOn == true,
            enabled = device.isControllable && !loading.value,
            onCheckedChange = { on -> scope.launch { if (on) state.turnOn(device) else state.turnOff(device) } },
            modifier = Modifier.testTag("power-device-switch:${device.id}"),
        )
    }
    // The slider uses the default 0..1 range, which the status text scales by 100.
    if (deviceState is DeviceState.Percentage && device.isControllable) {
        Slider(
            value = if (editing.value) target.floatValue else deviceState.value ?: 0f,
            onValueChange = {
                editing.value = true
                target.floatValue = it
                statusOverride.value = percent.format((it * 100).roundToInt())
            },
            onValueChangeFinished = {
                scope.launch {
                    // The device is looked up as state.devices[i] when the value is applied, so
                    // the value goes to whichever device holds that index in the list current at
                    // that time.
                    applyPercentageValue(
                        setLoading = { loading.value = it },
                        applyValue = { i, value -> state.setValue(state.devices[i], value) },
                        index = index,
                        setStatusOverride = { statusOverride.value = it },
                        targetValue = target,
                        editing = editing,
                    )
                }
            },
            enabled = !loading.value,
            modifier = Modifier.testTag("power-device-slider:${device.id}"),
        )
    }
}

/**
 * Draws a round swatch coloured from the first three channels; with fewer than three, it shows a
 * neutral grey. A tap pushes this device's colour menu for the current printer onto the menu host.
 */
@Composable
private fun ColorButton(device: Device, state: DeviceState.Rgbw) {
    val host = LocalAndroidMenuHost.current
    val instanceId = LocalOctoPrint.current.id
    val channels = state.channels
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(if (channels.size >= 3) Color(channels[0], channels[1], channels[2]) else OctoAppTheme.colors.veryLightGrey)
            .border(1.dp, OctoAppTheme.colors.lightGrey, CircleShape)
            .clickable(onClickLabel = stringResource(R.string.power_devices___color)) { host.pushMenu(PowerDeviceColorMenu(device.id, instanceId, device.displayName)) }
            .testTag("power-device-color:${device.id}"),
    )
}

@Composable
fun rememberPowerDeviceControlsState(): PowerDeviceControlsState {
    val factory = PowerDevicesControlsViewModel.Factory(LocalOctoPrint.current.id)
    // Keyed by the factory id, so each printer gets its own view model
    val vm = viewModel<PowerDevicesControlsViewModel>(key = factory.id, factory = factory)
    // collectAsState takes no initial value here, so vm.state must be a StateFlow.
    val state = vm.state.collectAsState()
    // Remembered per view model, so the adapter object stays stable across recompositions; it
    // holds the collected State object and so still sees new values.
    return remember(vm) {
        object : PowerDeviceControlsState {
            /**
             * derivedStateOf reads state.value lazily, so readers of devices recompose when the
             * list changes instead of keeping the list they first saw.
             */
            override val devices by derivedStateOf { state.value.devices }
            override suspend fun turnOn(device: Device) = vm.core.turnOn(device)
            override suspend fun turnOff(device: Device) = vm.core.turnOff(device)
            override suspend fun toggle(device: Device) = vm.core.toggle(device)
            override suspend fun setValue(device: Device, value: Float) = vm.core.setValue(device, value)
        }
    }
}
