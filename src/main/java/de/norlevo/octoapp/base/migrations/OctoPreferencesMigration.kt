/*
 * Moves a fixed list of settings from the app's default shared preferences into the private
 * preferences file named "settings". Each key is paired with a Migrator that reads the value in
 * its stored type and writes it to the new file's editor. Keys that are found are removed from the
 * old file. A second call to migrate() therefore only touches keys that are still left in the old
 * file.
 */
package de.norlevo.octoapp.base.migrations

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import androidx.preference.PreferenceManager
import io.github.aakira.napier.Napier

class OctoPreferencesMigration(
    val context: Context
) {

    private val tag = "OctoPreferencesMigration"

    /**
     * Copies a boolean. migrate() calls this only for keys the old file contains, so the false
     * fallback does not apply then. A value stored as another type makes getBoolean throw, and the
     * catch in migrate() then ends the whole run.
     */
    private class BooleanMigrator : Migrator {
        override fun migrate(key: String, from: SharedPreferences, to: Editor) {
            to.putBoolean(key, from.getBoolean(key, false))
        }
    }

    /**
     * Copies a string. A null read writes nothing.
     */
    private class StringMigrator : Migrator {
        override fun migrate(key: String, from: SharedPreferences, to: Editor) {
            from.getString(key, null)?.let {
                to.putString(key, it)
            }
        }
    }

    /**
     * Flattens a string set into one string joined by a fixed separator, so the new file holds a
     * string and not a set. For example, {"a", "b"} becomes "a%%%barreir%%%b", with elements in
     * the set's iteration order.
     */
    private class StringSetMigrator : Migrator {
        override fun migrate(key: String, from: SharedPreferences, to: Editor) {
            from.getStringSet(key, null)?.let {
                to.putString(key, it.joinToString(separator = "%%%barreir%%%"))
            }
        }
    }

    /**
     * Copies a number whether it was stored as an Int or as a Long.
     */
    private class IntMigrator : Migrator {
        override fun migrate(key: String, from: SharedPreferences, to: Editor) {
            // Sentinel marking a missing value
            val default = -3276232
            try {
                // getInt throws if the key holds a Long, which sends control to the catch below. A
                // stored value equal to the sentinel is treated as missing and not copied.
                from.getInt(key, default).takeUnless { it == default }?.let {
                    to.putInt(key, it)
                }
            } catch (e: Exception) {
                // Value was stored as Long
                from.getLong(key, default.toLong()).takeUnless { it == default.toLong() }?.let {
                    // For example, a stored Long of 1700000000000 fails getInt, and then getLong
                    // returns it and it is written back as a Long.
                    to.putLong(key, it)
                }
            }
        }
    }

    /**
     * Strategy for one value type. It reads key from the old preferences and stages it on the new
     * file's editor without committing.
     */
    private interface Migrator {
        fun migrate(key: String, from: SharedPreferences, to: Editor)
    }

    fun migrate() {
        // Each old key paired with the migrator for the type it was stored as. The same key name
        // is reused in the new file.
        val deprecatedPreferences = listOf(
            "print_notification_enabled" to BooleanMigrator(),
            "app_theme" to StringMigrator(),
            "keep_screen_on" to BooleanMigrator(),
            "app_language" to StringMigrator(),
            "allow_app_rotation" to BooleanMigrator(),
            "allow_notification_battery_saver" to BooleanMigrator(),
            "hide_thumbnail_hin_until" to IntMigrator(),
            "active_instance_id" to StringMigrator(),
            "auto_connect_printer" to BooleanMigrator(),
            "auto_connect_printer_info_shown" to BooleanMigrator(),
            "crash_reporting_enabled" to BooleanMigrator(),
            "analytics_enabled" to BooleanMigrator(),
            "print_notification_was_disconnected" to BooleanMigrator(),
            "print_notification_was_disabled_until_next_launch" to BooleanMigrator(),
            "auto_lights" to StringSetMigrator(),
            "confirm_power_off_devices" to StringSetMigrator(),
            "auto_lights_for_widget_refresh" to BooleanMigrator(),
            "show_webcam_resolution" to BooleanMigrator(),
            "webcam_aspect_ratio_source" to StringMigrator(),
            "suppress_m115_request" to BooleanMigrator(),
            "octoeverywhere_announcemenyt_hidden_at" to IntMigrator(),
            "tutorials_seen_at" to IntMigrator(),
            "allow_terminal_during_print" to BooleanMigrator(),
            "suppress_remote_notification_init" to BooleanMigrator(),
            "debug_network_logging" to BooleanMigrator(),
            "enforce_ip_v4" to BooleanMigrator(),
            "record_webcam_for_debug" to BooleanMigrator(),
            "compact_layout" to BooleanMigrator(),
            "gcode_preview" to StringMigrator(),
            "file_manager" to StringMigrator(),
            "progress_widget" to StringMigrator(),
            "progress_widget_webcam_fullscreen" to StringMigrator(),
            "ask_for_timelapse_before_printing" to BooleanMigrator(),
            "left_hand_mode" to BooleanMigrator(),
            "media_cache_size" to IntMigrator(),
            "gcode_cache_size" to IntMigrator(),
            "http_cache_size" to IntMigrator(),
            "notify_printer_beep" to BooleanMigrator(),
            "data_saver_webcam_interval" to IntMigrator(),
            "ask_notification_permission_not_before_2" to IntMigrator(),
            "notification_permission_request_state_2" to IntMigrator(),
            "show_active_instance_in_status_bar" to BooleanMigrator(),
        )


        val legacyPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Target file, private to the app.
        val newPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        try {
            val legacyPreferencesEditor = legacyPreferences.edit()
            Napier.i(message = "Running OctoPreferencesMigration", tag = tag)
            val newPreferencesEditor = newPreferences.edit()


            // Only keys present in the old file are touched. Each migrated key is also staged for
            // removal from the old file, so the two files do not both hold it.
            deprecatedPreferences.forEach { (key, migrator) ->
                if (legacyPreferences.contains(key)) {
                    Napier.i(message = "Migrating $key", tag = tag)
                    migrator.migrate(key, legacyPreferences, newPreferencesEditor)
                    legacyPreferencesEditor.remove(key)
                }
            }

            // The new file is written synchronously before the old removals are applied
            // asynchronously. If an exception is thrown anywhere earlier, neither editor is saved,
            // and the old keys stay for a later attempt.
            newPreferencesEditor.commit()
            legacyPreferencesEditor.apply()
            Napier.i(message = "OctoPreferencesMigration is done", tag = tag)
        } catch (e: Exception) {
            // Failures are only logged. The caller gets no signal.
            Napier.i(message = "Failed OctoPreferencesMigration", throwable = e, tag = tag)
        }
    }
}
