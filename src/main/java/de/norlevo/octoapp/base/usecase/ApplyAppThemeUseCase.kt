/*
 * Maps the stored AppTheme to an AppCompatDelegate night-mode constant and applies it app-wide.
 */
package de.norlevo.octoapp.base.usecase

import androidx.appcompat.app.AppCompatDelegate
import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.models.AppTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sets the app's night mode from the theme in the preferences.
 */
class ApplyAppThemeUseCase(
    private val preferences: OctoPreferences,
) : UseCase<Unit, Unit>() {

    override suspend fun doExecute(param: Unit, logger: Logger) {
        val mode = when (preferences.appTheme) {
            AppTheme.AUTO -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            AppTheme.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            AppTheme.DARK -> AppCompatDelegate.MODE_NIGHT_YES
        }
        // withContext moves the call to the main dispatcher, whatever dispatcher the caller is on.
        // The when above has no else, so a new AppTheme value needs a branch there before this
        // compiles.
        withContext(Dispatchers.Main) { AppCompatDelegate.setDefaultNightMode(mode) }
    }
}
