/*
 * Gives each injection point its own NapierHandler, since the provider carries no scope.
 */
package de.norlevo.octoapp.base.di.modules

import dagger.Module
import dagger.Provides
import de.norlevo.octoapp.base.logging.NapierHandler

@Module
class LoggingModule {

    @Provides
    fun provideNapierHandler() = NapierHandler()
}
