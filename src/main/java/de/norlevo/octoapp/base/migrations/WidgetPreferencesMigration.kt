/*
 * Moves widget lists saved as Gson JSON in the default SharedPreferences into the controls
 * preferences repository. For each of the three list ids, migrate checks whether the old key holds
 * a non-empty value and decodes it into WidgetPreferences. It then maps each WidgetType to a
 * ControlType, saves the result through the repository and removes the old key. The delete call
 * comes after the save call, so if the save throws, the old data stays in place for a later run.
 */
package de.norlevo.octoapp.base.migrations

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import de.norlevo.octoapp.base.data.models.ControlType
import de.norlevo.octoapp.base.data.models.ControlsPreferences
import de.norlevo.octoapp.base.di.SharedBaseInjector
import io.github.aakira.napier.Napier

class WidgetPreferencesMigration(private val context: Context) {

    private val tag = "WidgetPreferencesMigration"

    fun migrate() {
        listOf("print", "connect", "prepare").forEach { id ->
            val dataSource = WidgetPreferencesDataSource(context = context, listId = id)
            // A missing key and a stored literal "[]" both count as nothing to migrate, so the
            // list is skipped.
            if (dataSource.hasAny()) {
                Napier.i("WidgetPreferencesMigration/$id running...", tag = tag)
                // loadOrder returns null when the key is absent, in which case nothing is saved or
                // deleted.
                dataSource.loadOrder()?.let { WidgetsPreferences ->
                    val mapped = ControlsPreferences(
                        listId = WidgetsPreferences.listId,
                        items = WidgetsPreferences.items.map { it.map() },
                        hidden = WidgetsPreferences.hidden.map { it.map() }
                    )
                    Napier.i("Mapped $id", tag = tag)
                    // The repository is keyed by the loop id, while the mapped object keeps the
                    // listId read from the stored JSON.
                    SharedBaseInjector.get().controlsPreferencesRepository.setWidgetOrder(id, mapped)
                    dataSource.delete()
                }
            }
            // This is logged for every id, including ids that had nothing to migrate.
            Napier.i("WidgetPreferencesMigration/$id is done", tag = tag)
        }
    }

    /**
     * Three quick-access variants collapse into QuickAccessWidget, so a list holding both
     * PrintQuickAccessWidget and QuickAccessWidget maps to two QuickAccessWidget entries. The when
     * is exhaustive, so any new WidgetType needs a branch here.
     */
    private fun WidgetType.map(): ControlType = when (this) {
        WidgetType.AnnouncementWidget -> ControlType.AnnouncementWidget
        WidgetType.ControlTemperatureWidget -> ControlType.ControlTemperatureWidget
        WidgetType.ExtrudeWidget -> ControlType.ExtrudeWidget
        WidgetType.GcodePreviewWidget -> ControlType.GcodePreviewWidget
        WidgetType.MoveToolWidget -> ControlType.MoveToolWidget
        WidgetType.PrePrintQuickAccessWidget -> ControlType.QuickAccessWidget
        WidgetType.PrintQuickAccessWidget -> ControlType.QuickAccessWidget
        WidgetType.ProgressWidget -> ControlType.ProgressWidget
        WidgetType.QuickAccessWidget -> ControlType.QuickAccessWidget
        WidgetType.SendGcodeWidget -> ControlType.SendGcodeWidget
        WidgetType.TuneWidget -> ControlType.TuneWidget
        WidgetType.WebcamWidget -> ControlType.WebcamWidget
        WidgetType.QuickPrint -> ControlType.QuickPrint
        WidgetType.CancelObject -> ControlType.CancelObject
    }

    private class WidgetPreferencesDataSource(
        private val context: Context,
        private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context),
        private val gson: Gson = Gson(),
        listId: String
    ) {

        /**
         * For the list id "print", the key is "widget_prefs_2_print".
         */
        private val key = "widget_prefs_2_$listId"

        /**
         * The "[]" default makes an absent key compare equal to an empty list.
         */
        fun hasAny() = sharedPreferences.getString(key, "[]") != "[]"

        fun delete() = sharedPreferences.edit {
            remove(key)
        }

        fun loadOrder(): WidgetPreferences? {
            val prefs = sharedPreferences.getString(key, null)
            // Gson builds the data class by reflection and fills the enum lists from their
            // serialized names.
            return prefs?.let { gson.fromJson<WidgetPreferences>(it, WidgetPreferences::class.java) }
        }
    }

    private data class WidgetPreferences(
        val listId: String,
        val items: List<WidgetType>,
        val hidden: List<WidgetType>,
    )

    /**
     * Each SerializedName equals its constant name, so the stored strings decode back to the
     * matching constant.
     */
    private enum class WidgetType {
        @SerializedName("AnnouncementWidget")
        AnnouncementWidget,

        @SerializedName("ControlTemperatureWidget")
        ControlTemperatureWidget,

        @SerializedName("ExtrudeWidget")
        ExtrudeWidget,

        @SerializedName("GcodePreviewWidget")
        GcodePreviewWidget,

        @SerializedName("MoveToolWidget")
        MoveToolWidget,

        @SerializedName("PrePrintQuickAccessWidget")
        PrePrintQuickAccessWidget,

        @SerializedName("PrintQuickAccessWidget")
        PrintQuickAccessWidget,

        @SerializedName("ProgressWidget")
        ProgressWidget,

        @SerializedName("QuickAccessWidget")
        QuickAccessWidget,

        @SerializedName("SendGcodeWidget")
        SendGcodeWidget,

        @SerializedName("TuneWidget")
        TuneWidget,

        @SerializedName("WebcamWidget")
        WebcamWidget,

        @SerializedName("QuickPrint")
        QuickPrint,

        @SerializedName("CancelObject")
        CancelObject,
    }
}
