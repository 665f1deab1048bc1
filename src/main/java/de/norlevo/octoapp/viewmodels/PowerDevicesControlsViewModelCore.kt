/*
 * Builds the controls screen's list of power devices, lights and fans for one printer, and carries
 * out the user's actions on them. The state flow combines two sides: the devices listed once by
 * the power devices use case, each followed through a flow of its own, and the fans read from the
 * tune state. Listing the devices also fills the map that turnOn, turnOff, toggle and setValue
 * look power devices up in, so those devices can only be acted on once the state has been
 * collected. Each successful action on a power device raises a counter that restarts every
 * device's state flow, so the new state is read.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.GetPowerDevicesUseCase
import de.norlevo.octoapp.base.usecase.GetTuneStateUseCase
import de.norlevo.octoapp.base.usecase.SetFanSpeedUseCase
import de.norlevo.octoapp.base.usecase.uniqueId
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.tune.TuneState
import io.github.aakira.napier.Napier
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

/**
 * The printer's power devices, lights and fans with their states, and their actions: devices by
 * their control method (RGBW colour, PWM duty cycle, on/off), fans from the tune state.
 */
class PowerDevicesControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val getPowerDevicesUseCase = SharedBaseInjector.get().getPowerDevicesUseCase()
    private val getTuneStateUseCase = SharedBaseInjector.get().getTuneStateUseCase()
    val setFanSpeedUseCase = SharedBaseInjector.get().setFanSpeedUseCase()

    // The devices as last listed, by unique id: the actions find their device here
    private var powerDevices = emptyMap<String, PowerDevice>()

    // Raised after each action on a device, so that devices which tell their state once read it again
    private val refresh = MutableStateFlow(0)

    /**
     * If listing fails, the error is logged and an empty device list is emitted instead, so the
     * fans can still be shown. The fans side starts with an empty list before the first tune state
     * arrives.
     */
    val state: Flow<State> = combine(
        flow { emit(getPowerDevicesUseCase.execute(GetPowerDevicesUseCase.Params(instanceId)).results) }
            .onEach { results -> powerDevices = results.associate { it.device.uniqueId to it.device } }
            .transformLatest { with(DevicesFlatMapTransform(this@PowerDevicesControlsViewModelCore)) { this@transformLatest(it) } }
            .catch {
                Napier.e(tag = "PowerDevicesControlsViewModelCore", message = "Failed to list devices", throwable = it)
                emit(emptyList())
            },
        DevicesFlow(FansFlow(flow { emitAll(getTuneStateUseCase.execute(GetTuneStateUseCase.Params(instanceId, activePoll = false))) }).onStart { emit(emptyList()) }.distinctUntilChanged(), this),
    ) { devices, fans -> StateCombiner()(devices, fans) }.distinctUntilChanged()

    /**
     * With no devices this emits a single empty list at once instead of combining zero flows;
     * otherwise each device contributes its own state flow, in listing order.
     */
    internal fun List<GetPowerDevicesUseCase.DeviceResult>.devicesFlow(): Flow<List<State.Device>> =
        if (isEmpty()) flowOf(emptyList()) else DevicesCombinedFlow(Array(size) { get(it).device.deviceFlow() })

    /**
     * Fan speeds arrive in percent and become 0 to 1: a speed of 75 gives 0.75, and an unknown
     * (null) speed stays null. The fan's component is its id, which act passes back as the
     * component to set.
     */
    internal fun List<TuneState.Fan>.map(): List<State.Device> = mapTo(mutableListOf()) { fan ->
        State.Device(
            id = fan.component,
            displayName = fan.label,
            deviceClass = State.Device.DeviceClass.Fan,
            isControllable = fan.isControllable,
            state = State.Device.DeviceState.Percentage(fan.speed?.div(100f)),
        )
    }

    // The device with its state as it changes: first with an unknown state, then as its flow tells it
    private fun PowerDevice.deviceFlow(): Flow<State.Device> = flow {
        // Every device starts with an unknown on/off state and counts as controllable; the branch
        // below then emits the state of its control method.
        val base = State.Device(
            id = uniqueId,
            displayName = displayName,
            deviceClass = when {
                // A device that both powers the printer and illuminates is classed as printer,
                // since the first match wins.
                PowerDevice.Capability.ControlPrinterPower in capabilities -> State.Device.DeviceClass.Printer
                PowerDevice.Capability.Illuminate in capabilities -> State.Device.DeviceClass.Light
                else -> State.Device.DeviceClass.Other
            },
            isControllable = true,
            state = State.Device.DeviceState.OneOff(null),
        )
        try {
            when {
                // RGBW wins over PWM, and PWM over plain on/off, when a device offers several
                // control methods. Only the first LED's colour is shown; a null or empty colour
                // list gives no channels.
                controlMethods.any { it is PowerDevice.ControlMethod.RgbwColor } -> State.Device.DeviceState.Rgbw(emptyList()).let {
                    emitRgbwDeviceState(this, base, it)
                    emitAll(RgbwDeviceFlow(observed { colorFlow().map { colors -> colors?.firstOrNull()?.channels().orEmpty() } }, base, it))
                }

                PowerDevice.ControlMethod.Pwm in controlMethods -> State.Device.DeviceState.Percentage(null).let {
                    emitPercentageDeviceState(this, base, it)
                    emitAll(PercentageDeviceFlow(observed { pwmDutyCycleFlow() }, base, it))
                }

                else -> State.Device.DeviceState.OneOff(null).let {
                    emitOneOffDeviceState(this, base, it)
                    emitAll(OneOffDeviceFlow(observed { isOnFlow() }, base, it))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelled collection is not handled as a failure of the device.
            throw e
        } catch (e: Exception) {
            handleDeviceStateError(this, this@deviceFlow, base, e)
        }
    }

    /**
     * Restarts the given flow each time refresh changes, dropping the running one. refresh is a
     * state flow, so the flow also starts at once with the current value.
     */
    private fun <T> observed(flow: () -> Flow<T>) = refresh.flatMapLatest { flow() }

    /**
     * Channels from 0 to 1 are scaled to 0 to 255 and rounded: 0.5 gives 127.5, which rounds to
     * 128.
     */
    private fun PowerDevice.RgbwColor.channels() = listOf(r, g, b, w).map { (it * 255).roundToInt() }

    suspend fun turnOn(device: State.Device) = act(device, fan = { setFanSpeedOn(this, it) }) { turnOnDevice(it) }

    suspend fun turnOff(device: State.Device) = act(device, fan = { setFanSpeedOff(this, it) }) { turnOffDevice(it) }

    /**
     * Fans have no toggle: the null fan action makes act fail with "No such action", which is
     * reported.
     */
    suspend fun toggle(device: State.Device) = act(device, fan = null) { toggleDevice(it) }

    /**
     * A PWM device's duty cycle or a fan's speed, from 0 to 1.
     */
    suspend fun setValue(device: State.Device, value: Float) = act(device, fan = { setFanSpeedTo(this, it, value) }) { setDevicePwmDutyCycle(it, value) }

    // Failures are reported, not thrown
    private suspend fun act(device: State.Device, fan: (suspend (SetFanSpeedUseCase.Param) -> Unit)?, power: suspend (PowerDevice) -> Unit) = try {
        if (device.deviceClass == State.Device.DeviceClass.Fan) {
            // A missing fan action throws IllegalArgumentException, which the catch below reports.
            // The parameter is built with a target speed of 0 and handed to the fan action as it
            // is.
            requireNotNull(fan) { "No such action for fan ${device.id}" }(SetFanSpeedUseCase.Param(component = device.id, targetFanSpeed = 0f, instanceId = instanceId))
        } else {
            // A device missing from the last listing, for example because the state was never
            // collected, fails here and is reported.
            power(requireNotNull(powerDevices[device.id]) { "No device ${device.id}" })
            // Raised only after the action succeeded; a failed action leaves the device flows
            // running as they are.
            refresh.update { it + 1 }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        reportException(e)
        // Callers of the actions never see a failure other than cancellation.
        Napier.e(tag = "PowerDevicesControlsViewModelCore", message = "Action on ${device.id} failed", throwable = e)
    }

    data class State(val devices: List<Device>) {
        data class Device(
            val id: String,
            val displayName: String,
            val deviceClass: DeviceClass,
            val isControllable: Boolean,
            val state: DeviceState,
        ) {
            /**
             * Devices are listed by class: printer power first, fans last.
             */
            enum class DeviceClass(val order: Int) {
                Printer(0), Light(1), Other(2), Fan(3)
            }

            sealed class DeviceState {
                /**
                 * The red, green, blue and white channels of the first LED, 0 to 255; empty while unknown.
                 */
                data class Rgbw(val channels: List<Int>) : DeviceState()

                /**
                 * From 0 to 1, null while unknown.
                 */
                data class Percentage(val value: Float?) : DeviceState()
                /**
                 * On or off, null while unknown.
                 */
                data class OneOff(val state: Boolean?) : DeviceState()
            }
        }
    }
}
