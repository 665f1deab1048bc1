/*
 * Provides a Picasso instance for the Dagger graph, built on the injected context with one
 * size-capped LRU memory cache.
 */
package de.norlevo.baseui.di

import android.content.Context
import com.squareup.picasso.Cache
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import dagger.Module
import dagger.Provides

/**
 * Picasso for images from the public web, with one memory cache.
 */
@Module
class PicassoModule {

    @Provides
    fun providePicassoCache(): Cache = LruCache(MaxCacheBytes)

    @Provides
    fun providePublicPicasso(context: Context, cache: Cache): Picasso = Picasso.Builder(context).memoryCache(cache).build()

    private companion object {
        // 16 * 1024 * 1024 = 16 MiB of memory for decoded images.
        const val MaxCacheBytes = 16 * 1024 * 1024
    }
}
