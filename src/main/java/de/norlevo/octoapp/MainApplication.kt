package de.norlevo.octoapp

import android.app.Application
import de.norlevo.octoapp.sharedcommon.di.PersistenceModule
import de.norlevo.octoapp.sharedcommon.di.PlatformModule
import de.norlevo.octoapp.sharedcommon.di.SharedCommonComponent
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector
import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Napier.base(DebugAntilog())
        SharedCommonInjector.setComponent(SharedCommonComponent(listOf(PlatformModule(this), PersistenceModule())))
    }
}
