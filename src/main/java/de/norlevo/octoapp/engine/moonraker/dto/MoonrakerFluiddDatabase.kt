/*
 * Describes, as kotlinx.serialization data classes, a nested JSON document with camera entries,
 * console command history, dashboard temperature presets, and editor, general and theme settings.
 * Decoding fills each level from the matching JSON key. Every property defaults to null, so an
 * absent key leaves null instead of failing. Several number and boolean fields are decoded through
 * the Safe serializers rather than the built-in ones. The classes hold no logic beyond the
 * generated data-class members.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.SafeBooleanSerializer
import de.norlevo.octoapp.engine.framework.json.SafeFloatSerializer
import de.norlevo.octoapp.engine.framework.json.SafeIntSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Root of the document; each top-level section is optional and decoded on its own.
 */
@Serializable
data class MoonrakerFluiddDatabase(
    val cameras: Cameras? = null,
    val charts: Charts? = null,
    val console: Console? = null,
    val layout: Layout? = null,
    val macros: Macros? = null,
    val uiSettings: UiSettings? = null,
) {
    /**
     * Camera list elements are nullable, so a null entry in the JSON array stays null instead of
     * rejecting the list.
     */
    @Serializable
    data class Cameras(
        val cameras: List<Camera?>? = null
    ) {
        /**
         * The rotation property is read from either a "rotation" or a "rotate" key, so both
         * spellings map to the same value.
         */
        @Serializable
        data class Camera(
            @Serializable(with = SafeBooleanSerializer::class) val enabled: Boolean? = null,
            @Serializable(with = SafeBooleanSerializer::class) val flipX: Boolean? = null,
            @Serializable(with = SafeBooleanSerializer::class) val flipY: Boolean? = null,
            @Serializable(with = SafeIntSerializer::class) val fpsidletarget: Int? = null,
            @Serializable(with = SafeIntSerializer::class) val fpstarget: Int? = null,
            @Serializable(with = SafeIntSerializer::class) val height: Int? = null,
            val id: String? = null,
            val name: String? = null,
            val type: String? = null,
            val url: String? = null,
            @JsonNames("rotation", "rotate")
            @Serializable(with = SafeIntSerializer::class)
            val rotation: Int? = null
        )
    }

    /**
     * Charts, Layout and Macros declare no properties, so none of the contents of these sections
     * are modelled.
     */
    @Serializable
    data object Charts

    @Serializable
    data class Console(
        val commandHistory: List<String?>? = null
    )

    @Serializable
    data object Layout

    @Serializable
    data object Macros

    @Serializable
    data class UiSettings(
        val dashboard: Dashboard? = null,
        val editor: Editor? = null,
        val general: General? = null,
        val theme: Theme? = null
    ) {
        @Serializable
        data class Dashboard(
            val tempPresets: List<TempPreset>? = null
        ) {
            /**
             * values maps each key to a Component; unlike the camera list, tempPresets does not
             * allow null elements.
             */
            @Serializable
            data class TempPreset(
                val gcode: String? = null,
                val id: String? = null,
                val name: String? = null,
                val values: Map<String, Component>? = null
            ) {
                /**
                 * value is decoded with SafeFloatSerializer, while active and type use the default
                 * decoding.
                 */
                @Serializable
                data class Component(
                    val active: Boolean? = null,
                    val type: String? = null,
                    @Serializable(with = SafeFloatSerializer::class)
                    val value: Float? = null
                )
            }
        }

        @Serializable
        data class Editor(
            val autoEditExtensions: List<String?>? = null,
            val codeLens: Boolean? = null,
            val confirmDirtyEditorClose: Boolean? = null,
            val restoreViewState: String? = null
        )

        /**
         * These lists have non-nullable elements, so unlike autoEditExtensions, a null entry
         * inside them is not accepted by the default decoder.
         */
        @Serializable
        data class General(
            val instanceName: String? = null,
            val zAdjustDistances: List<Float>? = null,
            val printProgressCalculation: List<String>? = null,
            val printEtaCalculation: List<String>? = null
        )

        /**
         * color and currentTheme.primary are kept as raw strings, and no color parsing happens
         * here.
         */
        @Serializable
        data class Theme(
            val currentTheme: CurrentTheme? = null,
            @Serializable(with = SafeBooleanSerializer::class) val isDark: Boolean? = null,
            val logo: Logo? = null,
            val color: String? = null,
        ) {
            @Serializable
            data class CurrentTheme(
                val primary: String? = null
            )

            @Serializable
            data class Logo(
                @Serializable(with = SafeBooleanSerializer::class) val dynamic: Boolean? = null,
                val src: String? = null
            )
        }
    }
}
