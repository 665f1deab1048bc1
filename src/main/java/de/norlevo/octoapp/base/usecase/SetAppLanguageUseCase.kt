package de.norlevo.octoapp.base.usecase

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import de.norlevo.octoapp.base.OctoPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores the app's language (a language tag, null for the system's) and applies it to the app.
 */
class SetAppLanguageUseCase(
    private val preferences: OctoPreferences,
) : UseCase<SetAppLanguageUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        preferences.appLanguage = param.languageTag
        val locales = param.languageTag?.let { LocaleListCompat.forLanguageTags(it) } ?: LocaleListCompat.getEmptyLocaleList()
        withContext(Dispatchers.Main) { AppCompatDelegate.setApplicationLocales(locales) }
    }

    data class Params(
        val languageTag: String?,
    )
}
