package de.norlevo.octoapp.base.di.modules

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.preference.PreferenceManager
import dagger.Module
import dagger.Provides
import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.GetAppLanguageUseCase
import de.norlevo.octoapp.base.usecase.execute
import javax.inject.Named
import kotlinx.coroutines.runBlocking

@Module
class AndroidModule(private val app: Application) {

    @Provides
    fun provideApp(): Application = app

    @Provides
    fun provideContext(): Context = app

    /**
     * The default preferences, where settings of earlier app versions are found.
     */
    @Provides
    fun sharedPreferences(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * The preferences of the shared graph: the settings were moved out of [sharedPreferences] by
     * the migration, so these are not read from it.
     */
    @Provides
    fun provideOctoPreferences(sharedPreferences: SharedPreferences): OctoPreferences = SharedBaseInjector.get().preferences

    /**
     * The context with the language the user picked for the app, or the app's own context to
     * follow the system.
     */
    @Provides
    @Named("localized")
    fun provideLocalizedContext(appLanguageUseCase: GetAppLanguageUseCase, context: Context): Context =
        runBlocking { appLanguageUseCase.execute() }?.let { locale ->
            context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(locale) })
        } ?: context
}
