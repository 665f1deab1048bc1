/*
 * Exposes printer lights and power switches as PowerDevice objects for a Moonraker connection.
 * getDevices builds two kinds from the current Settings. Klipper LED and output_pin objects are
 * driven by SET_LED or SET_PIN G-code sent through the printer API, and observed through keyed
 * event flows. Devices from the Moonraker power plugin are switched and read through
 * machine.device_power JSON-RPC calls. Those calls store the last state they read in manualState.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.power.PowerDevice.Capability
import de.norlevo.octoapp.engine.models.power.PowerDevice.ControlMethod
import de.norlevo.octoapp.engine.models.power.PowerDevice.RgbwColor
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerEventHandler
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerGetDeviceParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerPostDeviceParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerRpcParams
import de.norlevo.octoapp.engine.moonraker.ext.convertToMoonrakerComponentLabel
import de.norlevo.octoapp.engine.moonraker.ext.filterAsMoonrakerComponent
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcResponseResultSerializer
import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.isActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Passes its three handlers to every device it creates, so all devices share these instances.
 */
class MoonrakerPowerDevicesApi(
    private val requestHandler: MoonrakerRequestHandler,
    private val eventHandler: MoonrakerEventHandler,
    private val printerApi: MoonrakerPrinterApi,
) : PowerDevicesApi {

    /**
     * Each call builds new device objects. listOfNotNull drops the plugin list when the settings
     * have no moonrakerPowerDevices devices, and flatten places the Klipper-object devices ahead
     * of the plugin devices.
     */
    override suspend fun getDevices(
        settings: Settings,
        availablePlugins: Map<String, String>,
    ): List<PowerDevice> = listOfNotNull(
        settings.internalExtras.keys
            .filterSupportedObjects()
            .filter { it.filterAsMoonrakerComponent() }
            .map {
                // The extras entry is cast to a nullable JsonObject. The device treats a null
                // config by falling back to per-keyword defaults.
                MoonrakerMacroPowerDevice(
                    objectConfig = settings.internalExtras[it] as JsonObject?,
                    id = it,
                    requestHandler = requestHandler,
                    printerApi = printerApi,
                    eventHandler = eventHandler,
                )
            },
        settings.plugins.moonrakerPowerDevices?.devices?.let {
            // pluginId joins "moonraker" with the device type, for example "moonraker/gpio". A
            // device without a type gets plain "moonraker".
            it.map { device ->
                MoonrakerApiPowerDevice(
                    id = device.device,
                    requestHandler = requestHandler,
                    eventHandler = eventHandler,
                    printerApi = printerApi,
                    pluginId = listOfNotNull("moonraker", device.type).joinToString("/")
                )
            }
        },
    ).flatten()

    /**
     * Only the first space-separated token is matched. For example, "neopixel chamber" passes on
     * "neopixel", while "output_pin_x" or "fan" is dropped.
     */
    private fun Set<String>.filterSupportedObjects(): List<String> = filter { listOf("led", "neopixel", "dotstar", "pca9533", "pca9632", "output_pin").contains(it.split(" ")[0]) }

    internal data class MoonrakerMacroPowerDevice(
        override val id: String,
        private val objectConfig: JsonObject?,
        private val requestHandler: MoonrakerRequestHandler,
        internal val eventHandler: MoonrakerEventHandler,
        private val printerApi: MoonrakerPrinterApi,
    ) : PowerDevice {

        override val pluginDisplayName = "Klipper"
        override val pluginId = "klipper"
        override val displayName: String = id.convertToMoonrakerComponentLabel()
        /**
         * An output_pin counts as a light only if the full id contains "led" or "light", such as
         * "output_pin caselight". All other keywords are always lights.
         */
        override val capabilities = when (id.split(" ")[0]) {
            "output_pin" -> if (id.contains("led") || id.contains("light")) {
                listOf(Capability.Illuminate)
            } else {
                listOf()
            }

            else -> listOf(Capability.Illuminate)
        }

        /**
         * For a neopixel, a white channel is assumed when color_order contains W or is missing.
         * For dotstar and pca chips it is always assumed. An output_pin offers PWM only when its
         * config has pwm set to true.
         */
        override val controlMethods = when (val keyword = id.split(" ")[0]) {
            "led" -> {
                val rgb = listOf("red_pin", "green_pin", "blue_pin")
                // An led with a known config and no red, green or blue pin is treated as a single
                // dimmable channel, so it gets Pwm instead of a color control.
                if (objectConfig != null && rgb.none { objectConfig.containsKey(it) }) {
                    listOf(ControlMethod.TurnOnOff, ControlMethod.Toggle, ControlMethod.Pwm)
                } else {
                    // With no config, the white channel defaults to present. So an led of unknown
                    // layout is driven as RGBW.
                    listOf(ControlMethod.TurnOnOff, ControlMethod.Toggle, ControlMethod.RgbwColor(objectConfig?.containsKey("white_pin") ?: true))
                }
            }

            "pca9533", "pca9632", "neopixel", "dotstar" -> listOf(
                ControlMethod.TurnOnOff,
                ControlMethod.Toggle,
                ControlMethod.RgbwColor(if (keyword == "neopixel") objectConfig?.get("color_order")?.jsonPrimitive?.content?.contains("W", ignoreCase = true) != false else true)
            )

            "output_pin" -> listOfNotNull(
                ControlMethod.TurnOnOff,
                ControlMethod.Toggle,
                if (objectConfig?.get("pwm")?.jsonPrimitive?.booleanOrNull ?: false) ControlMethod.Pwm else null
            )

            else -> listOf(ControlMethod.TurnOnOff)
        }

        /**
         * Builds the G-code line for any on, off, color or duty-cycle request. The id must contain
         * at least two space-separated tokens, because the second one is used as the LED or pin
         * name.
         */
        private fun createCommand(
            value: Float,
            r: Float? = null,
            g: Float? = null,
            b: Float? = null,
        ): String {
            val tokens = id.split(" ")
            val keyword = tokens[0]
            val name = tokens[1]

            val ledLike = listOf("led", "neopixel", "dotstar", "pca9533", "pca9632").contains(keyword)
            // Detects whether this device was set up for color control. An led in PWM mode has no
            // RgbwColor and falls through to the WHITE-only form.
            val controlRgbw = controlMethods.filterIsInstance<ControlMethod.RgbwColor>().firstOrNull()

            return when {
                // Channels not passed fall back by white support. turnOn on "neopixel a" with
                // color_order GRB gives RED=1.0 GREEN=1.0 BLUE=1.0 WHITE=1.0. With GRBW it gives
                // RED=0.0 GREEN=0.0 BLUE=0.0 WHITE=1.0, so only the white LEDs light.
                ledLike && controlRgbw != null -> "SET_LED LED=$name RED=${r ?: if (controlRgbw.hasWhiteChannel) 0f else value} GREEN=${g ?: if (controlRgbw.hasWhiteChannel) 0f else value} BLUE=${b ?: if (controlRgbw.hasWhiteChannel) 0f else value} WHITE=$value"
                ledLike -> "SET_LED LED=$name WHITE=$value"
                else -> "SET_PIN PIN=$name VALUE=${value * (objectConfig?.get("scale")?.jsonPrimitive?.floatOrNull ?: 1f)}"
            }
        }

        /**
         * On and off are the same command at full value (1) or zero value (0) on every channel
         * that is not given.
         */
        override suspend fun turnOn() = printerApi.executeGcodeCommand(GcodeCommand.Single(createCommand(value = 1f)))
        override suspend fun turnOff() = printerApi.executeGcodeCommand(GcodeCommand.Single(createCommand(value = 0f)))
        /**
         * The white component becomes the main value, so it fills WHITE (or VALUE for a pin),
         * while r, g and b fill their own channels.
         */
        override suspend fun setColor(color: RgbwColor) = printerApi.executeGcodeCommand(
            GcodeCommand.Single(
                createCommand(
                    value = color.w,
                    r = color.r,
                    g = color.g,
                    b = color.b
                )
            )
        )

        /**
         * The duty cycle is passed unchanged as the main value. It becomes WHITE for an LED, or is
         * scaled into VALUE for a pin.
         */
        override suspend fun setPwmDutyCycle(dutyCycle: Float) = printerApi.executeGcodeCommand(GcodeCommand.Single(createCommand(value = dutyCycle)))

        /**
         * Each observed property listens on its own event key built from the device id.
         * distinctUntilChanged hides repeated values.
         */
        override fun colorFlow() = eventHandler.eventFlow("power-device-color-$id")
            .colorFlowMap(this)
            .onStart { Napier.i(tag = "PowerDevice/$id", message = "Start observing color") }
            .onCompletion { Napier.i(tag = "PowerDevice/$id", message = "Stop observing color") }
            .distinctUntilChanged()

        override fun pwmDutyCycleFlow() = eventHandler.eventFlow("power-device-duty-$id")
            .pwmDutyCycleFlowMap(this)
            .onStart { Napier.i(tag = "PowerDevice/$id", message = "Start observing duty cycle") }
            .onCompletion { Napier.i(tag = "PowerDevice/$id", message = "Stop observing duty cycle") }
            .distinctUntilChanged()

        override fun isOnFlow() = eventHandler.eventFlow("power-device-on-$id")
            .isOnFlowMap(this)
            .onStart { Napier.i(tag = "PowerDevice/$id", message = "Start observing on") }
            .onCompletion { Napier.i(tag = "PowerDevice/$id", message = "Stop observing on") }
            .distinctUntilChanged()

        /**
         * Suspends until the on-flow yields its first value. It does not query the printer
         * directly.
         */
        override suspend fun isOn() = isOnFlow().first()
    }

    /**
     * Device managed by the Moonraker power plugin. Each state read or change is a separate
     * JSON-RPC request.
     */
    internal data class MoonrakerApiPowerDevice(
        override val id: String,
        private val requestHandler: MoonrakerRequestHandler,
        private val eventHandler: MoonrakerEventHandler,
        private val printerApi: MoonrakerPrinterApi,
        override val pluginId: String,
    ) : PowerDevice {

        /**
         * Holds the state parsed from the latest get or post response. It stays null until the
         * first response, and returns to null if a response lacks this id.
         */
        internal val manualState = MutableStateFlow<Boolean?>(null)

        override val pluginDisplayName = "Moonraker"
        override val displayName: String = id.convertToMoonrakerComponentLabel()
        override val capabilities = listOf(
            Capability.Illuminate,
            Capability.ControlPrinterPower
        )

        override val controlMethods = listOf(
            ControlMethod.TurnOnOff,
            ControlMethod.Toggle
        )

        override suspend fun turnOn() = postState(true)
        override suspend fun turnOff() = postState(false)
        /**
         * Sends get_device for this id and decodes the result as a JsonObject. As a side effect,
         * manualState is updated before the state is returned.
         */
        override suspend fun isOn(): Boolean? {
            val params: MoonrakerRpcParams = MoonrakerGetDeviceParams(id)
            val request = MoonrakerRpcRequest(
                method = "machine.device_power.get_device",
                params = params
            )
            val body = requestHandler.sendRequest(request, false)
            val response = try {
                requestHandler.json.decodeFromString(MoonrakerRpcResponseResultSerializer(JsonObject::class), body)
            } catch (e: SerializationException) {
                // Decode failures are logged with the raw body and then rethrown. Callers,
                // including the polling flow's retry, still see the error.
                Napier.e(tag = "MoonrakerRequestHandler", message = "Failed to decode response: $body", throwable = e)
                throw e
            }

            return flushState(response)
        }

        private suspend fun postState(on: Boolean) {
            // The boolean picks the ON or OFF action. The response is decoded the same way as in
            // isOn.
            val params: MoonrakerRpcParams = MoonrakerPostDeviceParams(id, if (on) MoonrakerPostDeviceParams.Action.ON else MoonrakerPostDeviceParams.Action.OFF)
            val request = MoonrakerRpcRequest(
                method = "machine.device_power.post_device",
                params = params
            )
            val body = requestHandler.sendRequest(request, false)
            val response = try {
                requestHandler.json.decodeFromString(MoonrakerRpcResponseResultSerializer(JsonObject::class), body)
            } catch (e: SerializationException) {
                Napier.e(tag = "MoonrakerRequestHandler", message = "Failed to decode response: $body", throwable = e)
                throw e
            }

            // The returned state is discarded, but the manualState update is kept.
            flushState(response)
        }

        private fun flushState(response: JsonObject): Boolean? {
            // A value of "on" maps to true and any other text maps to false. If the id key is
            // missing, the result is null.
            val state = response[id]?.jsonPrimitive?.content?.let { it == "on" }
            manualState.value = state
            return state
        }

        /**
         * Polls the device about once per second until the collecting coroutine is cancelled.
         * Upstream errors pass through isOnFlowRetry before reaching the transform.
         */
        override fun isOnFlow() = flow {
            while (currentCoroutineContext().isActive) {
                // Emits a tick first, then polls, so that each isOn call's manualState update
                // follows a tick already sent downstream.
                emit(Unit)
                isOn()
                // Waits between polls so that requests are spaced at least one second apart.
                delay(1.seconds)
            }
        }.retry(
            predicate = isOnFlowRetry()
        ).transformLatest(isOnFlowFlatMapLatest(this))
            .distinctUntilChanged()
            .onEach { Napier.d(tag = "MoonrakerApiPowerDevice", message = "$id is on=$it") }
            .onStart { Napier.i(tag = "MoonrakerApiPowerDevice", message = "Start observing $id") }
            .onCompletion { Napier.i(tag = "MoonrakerApiPowerDevice", message = "Stop observing $id") }
    }
}
