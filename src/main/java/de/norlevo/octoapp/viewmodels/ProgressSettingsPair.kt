/*
 * Pairs two progress widget settings values into one Kotlin Pair, keeping the order of the
 * arguments.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings

internal suspend fun progressSettingsPair(
    settings: ProgressWidgetSettings,
    otherSettings: ProgressWidgetSettings,
) = settings to otherSettings
