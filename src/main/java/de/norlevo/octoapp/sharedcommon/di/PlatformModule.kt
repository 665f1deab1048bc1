/*
 * Registers one Platform per container. Subclasses may override providePlatform to return a
 * Platform subclass.
 */
package de.norlevo.octoapp.sharedcommon.di

import android.app.Application
import de.norlevo.octoapp.sharedcommon.Platform
import org.koin.core.module.Module
import org.koin.dsl.module

open class PlatformModule(private val app: Application) : BaseModule {

    override val koinModule: Module = module {
        single { providePlatform() }
    }

    open fun providePlatform(): Platform = Platform(app)
}
