/*
 * Returns a Settings view over the app-private SharedPreferences file named after the namespace,
 * so equal namespaces share one file.
 */
package de.norlevo.octoapp.sharedcommon.io

import android.content.Context
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import de.norlevo.octoapp.sharedcommon.Platform

/**
 * Key-value settings, one SharedPreferences file per namespace.
 */
class SettingsStore(private val platform: Platform) {
    fun forNameSpace(nameSpace: String): Settings =
        SharedPreferencesSettings(platform.context.getSharedPreferences(nameSpace, Context.MODE_PRIVATE))
}
