package de.norlevo.octoapp.engine.models.power

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A switchable device of the printer (power plug, light, LED strip) offered by a plugin or the
 * firmware. Devices that only switch need not override the colour and PWM members.
 */
interface PowerDevice {
    val id: String
    val displayName: String
    val pluginId: String
    val pluginDisplayName: String
    val capabilities: List<Capability>
    val controlMethods: List<ControlMethod> get() = listOf(ControlMethod.TurnOnOff)

    suspend fun turnOn()
    suspend fun turnOff()
    suspend fun isOn(): Boolean?

    /**
     * Turns the device off when it is on, else on.
     */
    suspend fun toggle() = if (isOn() == true) turnOff() else turnOn()

    /**
     * Emits the state once; devices with live updates override this.
     */
    fun isOnFlow(): Flow<Boolean?> = flow { emit(isOn()) }
    fun colorFlow(): Flow<List<RgbwColor>?> = flow { emit(null) }
    fun pwmDutyCycleFlow(): Flow<Float?> = flow { emit(null) }
    suspend fun setColor(color: RgbwColor): Unit = throw UnsupportedOperationException("$id has no color control")
    suspend fun setPwmDutyCycle(dutyCycle: Float): Unit = throw UnsupportedOperationException("$id has no PWM control")

    enum class Capability {
        Illuminate,
        ControlPrinterPower,
    }

    sealed class ControlMethod {
        data object TurnOnOff : ControlMethod()
        data object Toggle : ControlMethod()
        data object Pwm : ControlMethod()
        data class RgbwColor(val hasWhiteChannel: Boolean) : ControlMethod()
    }

    /**
     * Channel values from 0 to 1.
     */
    data class RgbwColor(
        val r: Float,
        val g: Float,
        val b: Float,
        val w: Float,
    )
}
