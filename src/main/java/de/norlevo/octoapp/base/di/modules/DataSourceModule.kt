/*
 * Supplies localGcodeFileDataSource from the shared graph and a new
 * OctoPrintInstanceInformationSerializer per request, as neither provider is scoped.
 */
package de.norlevo.octoapp.base.di.modules

import dagger.Module
import dagger.Provides
import de.norlevo.octoapp.base.data.OctoPrintInstanceInformationSerializer
import de.norlevo.octoapp.base.di.SharedBaseInjector

@Module
class DataSourceModule {

    @Provides
    fun provideLocalGcodeFileDataSource() = SharedBaseInjector.get().localGcodeFileDataSource

    @Provides
    fun provideOctoPrintInstanceInformationSerialized() = OctoPrintInstanceInformationSerializer()
}
