package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.OctoPreferences
import java.util.Locale

/**
 * The language the user picked for the app, or null to follow the system.
 */
class GetAppLanguageUseCase(
    private val preferences: OctoPreferences,
) : UseCase<Unit, Locale?>() {

    init {
        setSuppressLogging(true)
    }

    override suspend fun doExecute(param: Unit, logger: Logger) = preferences.appLanguage?.let { Locale.forLanguageTag(it) }
}
