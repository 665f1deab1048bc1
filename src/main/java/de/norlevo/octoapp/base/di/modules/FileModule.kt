package de.norlevo.octoapp.base.di.modules

import android.content.Context
import dagger.Module
import dagger.Provides
import java.io.File

/**
 * Files the app shares with other apps live in the "public" folder of the cache directory.
 */
@Module
class FileModule {

    @Provides
    fun providePublicCacheDir(context: Context) = File(context.externalCacheDir ?: context.cacheDir, "public")

    @Provides
    fun providePublicFileFactory(context: Context, cacheDir: File) = PublicFileFactory(context, cacheDir)

    /**
     * Where files to share are written: [directory], shared through [context].
     */
    class PublicFileFactory(val context: Context, val directory: File)
}
