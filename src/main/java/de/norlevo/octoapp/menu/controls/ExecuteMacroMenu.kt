/*
 * Collects input values for one printer macro and hands them back as a JSON string when the user
 * confirms. The macro is looked up by instance and macro id in the printer config repository each
 * time it is needed. One input item per macro input writes into a shared mutable map, seeded
 * lazily with defaults, and a final execute item encodes that map and closes the menu with it.
 * Only the two ids are parcelled, so a recreated menu starts again from the defaults. Callers
 * decode the closed menu's result with unwrapResult.
 */
package de.norlevo.octoapp.menu.controls

import android.os.Parcel
import android.os.Parcelable
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.macro.Macro
import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.math.roundToInt

class ExecuteMacroMenu(private val instanceId: String, private val macroId: String) : SimpleMenu {

    // Current input values keyed by input name, seeded with the macro's defaults
    val values: MutableMap<String, String> by lazy {
        val macro = getMacro()
        // If the macro is not found, the map starts empty; inputs without a default are seeded
        // with an empty string.
        macro?.inputs?.associate { it.name to (it.defaultValue ?: "") }.orEmpty().toMutableMap()
    }

    private fun getAllMacros() = SharedBaseInjector.get().printerConfigRepository.get(instanceId)?.macros.orEmpty()

    private fun getMacro() = getAllMacros().firstOrNull { it.id == macroId }

    override val id: String
        get() = "execute-macro/$macroId"

    override val title: String
        get() = getMacro()?.name ?: "???"

    /**
     * The execute item's order is the input count, so with inputs ordered 0 to n-1 it takes slot
     * n, right after them.
     */
    override suspend fun getMenuItems(): List<MenuItem> = getMacro()?.inputs.orEmpty().mapIndexed { index, input ->
        MacroInputMenuItem(input, index, values)
    } + ExecuteInputMenuItem(
        order = getMacro()?.inputs?.size ?: 0,
        instanceId = instanceId,
        values = values,
    )

    private class MacroInputMenuItem(
        private val macroInput: Macro.Input,
        override val order: Int,
        private val values: MutableMap<String, String>,
    ) : InputMenuItem {

        // Reads the shared map first, so a value already entered survives when the items are
        // rebuilt.
        override val currentValue = MutableStateFlow(values[macroInput.name] ?: macroInput.defaultValue ?: "")
        override val showSuccess = false
        override val canBePinned = false

        private val rangeLabel: String
            get() {
                val min = macroInput.minValue
                val max = macroInput.maxValue
                // For example, min 0 and max 100 give " (0 < x < 100)", and only max 5 gives " (<
                // 5)".
                return when {
                    (min != null && max != null) -> " (${min} < x < ${max})"
                    (min != null) -> " (> ${min})"
                    (max != null) -> " (< ${max})"
                    else -> ""
                }
            }

        override val inputHint: String
            get() = macroInput.label + rangeLabel

        override val itemId: String
            get() = "macro-input/${macroInput.name}"

        override var groupId = "inputs"

        override val title: String
            get() = macroInput.label

        override val style: MenuItemStyle
            get() = MenuItemStyle.Printer

        override val icon: MenuIcon
            get() = MenuIcon.Edit

        // Any-type inputs skip every check. Otherwise a missing number fails first, and the bounds
        // are inclusive: with min 10, 10 passes and 9.5 fails.
        override suspend fun onValidateInput(input: String, inputAsNumber: Float?): String? {
            val min = macroInput.minValue
            val max = macroInput.maxValue
            return when {
                macroInput.type == Macro.Input.Type.Any -> null
                inputAsNumber == null -> getString("error_please_enter_a_number")
                min != null && min > inputAsNumber -> getString("error_please_enter_a_value")
                max != null && inputAsNumber > max -> getString("error_please_enter_a_value")
                else -> null
            }
        }

        override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) {
            // Int inputs are rounded, so 2.6 becomes "3". A missing number gives an empty string
            // for both numeric types.
            val value = when (macroInput.type) {
                Macro.Input.Type.Float -> inputAsNumber?.toString().orEmpty()
                Macro.Input.Type.Int -> inputAsNumber?.roundToInt()?.toString().orEmpty()
                Macro.Input.Type.Any -> input
            }
            // Updates both the displayed flow and the shared map that the execute item later
            // encodes.
            currentValue.value = value
            values[macroInput.name] = value
        }
    }

    /**
     * Only the ids are written, and createFromParcel reads them back in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(instanceId)
        parcel.writeString(macroId)
    }

    override fun describeContents() = 0

    private class ExecuteInputMenuItem(
        override val order: Int,
        private val instanceId: String,
        private val values: Map<String, String>,
    ) : MenuItem {

        override val style = MenuItemStyle.Printer
        override val icon = MenuIcon.Send
        override val title = getString("widget_gcode_send___confirmation_action")
        override val canBePinned = false
        override val itemId = "execute"
        override var groupId = "execute"
        override suspend fun onClicked(host: MenuHost?) {
            // Nothing happens without a host. Otherwise the current values are encoded and become
            // the menu's result.
            host?.closeMenu(wrapResult(values))
        }
    }

    class Creator : Parcelable.Creator<ExecuteMacroMenu> {
        /**
         * Throws if either id is missing from the parcel.
         */
        override fun createFromParcel(parcel: Parcel) = ExecuteMacroMenu(parcel.readString()!!, parcel.readString()!!)
        override fun newArray(size: Int) = arrayOfNulls<ExecuteMacroMenu>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExecuteMacroMenu> = Creator()

        /**
         * The result is a JSON object mapping each input name to its string value.
         */
        private fun wrapResult(inputs: Map<String, String>) = Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), inputs)

        /**
         * A null result, such as from a menu closed without executing, gives null instead of a
         * map.
         */
        fun unwrapResult(inputs: String?): Map<String, String>? =
            inputs?.let { Json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), it) }
    }
}
