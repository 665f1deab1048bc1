/*
 * Shows an image loaded either from a public URL or from a path on the current printer instance,
 * with a spinner while loading and a tinted drawable when loading fails. Both public composables
 * pass their source to rememberOctoPicassoImage, which starts a load keyed on that source. The
 * load first checks a process-wide cache under a mutex, then downloads through
 * GenericDownloadUseCase behind a semaphore, decodes the bytes and stores real images in the
 * cache. When the decoded bytes would exceed a limit, the least recently accessed entries are
 * evicted. The returned state pairs the bitmap with a fallback flag, which the composables use to
 * pick scaling and padding.
 */
package de.norlevo.baseui.compose.framework.components

import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.GenericDownloadUseCase
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

@Composable
fun PicassoImage(
    modifier: Modifier = Modifier,
    fallback: Int = R.drawable.ic_round_image_not_supported_24,
    contentScale: (Boolean) -> ContentScale = { if (it) ContentScale.FillBounds else ContentScale.Crop },
    fallbackContentScale: ContentScale = ContentScale.Inside,
    paddingIfAlpha: Dp = 5.dp,
    url: String
) {
    // True if more than half of the pixels in the first row are not fully opaque
    fun ImageBitmap.hasAlpha(): Boolean {
        // Only row 0 is sampled, and it needs a strict majority: with width 100, at least 51
        // pixels must be non-opaque, since the count must exceed 100 / 2 = 50.
        val bitmap = asAndroidBitmap()
        return (0..<width).count {
            android.graphics.Color.alpha(bitmap.getPixel(it, 0)) != 255
        } > width / 2
    }

    // The state starts as null to false, so the first frame shows the spinner, and Crossfade
    // animates to the image once a bitmap arrives.
    val (image, isFallback) = rememberOctoPicassoImage(imageSource = ImageSource.Url(url), fallback = fallback).value
    Crossfade(targetState = image, modifier = modifier, label = "cross") { bitmap ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Keyed on the bitmap so the pixel scan runs once per image rather than on every
            // recomposition.
            val hasAlpha = remember(bitmap) { bitmap?.hasAlpha() ?: false }
            if (bitmap == null) {
                CircularProgressIndicator(
                    modifier = Modifier.scale(0.6f)
                )
            } else {
                // Padding depends only on hasAlpha, so a fallback icon whose first row is mostly
                // transparent is padded too. A real image passes hasAlpha to contentScale: by
                // default, transparent images fill the bounds and opaque ones are cropped.
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(if (hasAlpha) paddingIfAlpha else 0.dp),
                    contentScale = if (isFallback) fallbackContentScale else contentScale(hasAlpha)
                )
            }
        }
    }
}

/**
 * Works like PicassoImage, except the source is a path on the printer instance from
 * LocalOctoPrint, and the default scale uses Fit for transparent images.
 */
@Composable
fun OctoPicassoImage(
    modifier: Modifier = Modifier,
    fallback: Int = R.drawable.ic_round_image_not_supported_24,
    contentScale: (Boolean) -> ContentScale = { if (it) ContentScale.Fit else ContentScale.Crop },
    fallbackContentScale: ContentScale = ContentScale.Inside,
    paddingIfAlpha: Dp = 5.dp,
    path: String?
) {
    // True if more than half of the pixels in the first row are not fully opaque
    fun ImageBitmap.hasAlpha(): Boolean {
        val bitmap = asAndroidBitmap()
        return (0..<width).count {
            android.graphics.Color.alpha(bitmap.getPixel(it, 0)) != 255
        } > width / 2
    }

    val instanceId = LocalOctoPrint.current.id
    // The instance id is part of the source and the cache key, so the same path on two instances
    // is loaded and cached separately.
    val (image, isFallback) = rememberOctoPicassoImage(imageSource = ImageSource.Path(instanceId = instanceId, path), fallback = fallback).value
    Crossfade(targetState = image, modifier = modifier, label = "cross") { bitmap ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val hasAlpha = remember(bitmap) { bitmap?.hasAlpha() ?: false }
            if (bitmap == null) {
                CircularProgressIndicator(
                    modifier = Modifier.scale(0.6f)
                )
            } else {
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(if (hasAlpha) paddingIfAlpha else 0.dp),
                    contentScale = if (isFallback) fallbackContentScale else contentScale(hasAlpha)
                )
            }
        }
    }
}

/**
 * Returns a state holding the bitmap, or null while loading, paired with true when the bitmap is
 * the fallback drawable.
 */
@Composable
private fun rememberOctoPicassoImage(
    imageSource: ImageSource,
    fallback: Int = R.drawable.ic_round_image_not_supported_24,
    placeholderTint: Color = OctoAppTheme.colors.accent,
): MutableState<Pair<ImageBitmap?, Boolean>> {
    // Remembered without a key, so when the source changes the previous image stays visible until
    // the new load sets a value.
    val image = remember { mutableStateOf<Pair<ImageBitmap?, Boolean>>(null to false) }
    val context = LocalContext.current
    // In preview no download is attempted; a cache miss goes straight to the fallback.
    val isInPreview = OctoAppTheme.isPreview()

    fun tintedImageBitmap(drawable: Drawable, tint: Color): ImageBitmap {
        // The tint is applied to the drawable before rasterizing, so the bitmap carries the accent
        // colour.
        drawable.setTint(tint.toArgb())
        return drawable.toBitmap().asImageBitmap()
    }

    // A new imageSource cancels the running load and starts another one.
    LaunchedEffect(imageSource) {
        // If the drawable cannot be resolved, this yields null to true, and the spinner keeps
        // showing.
        val fallbackImage: () -> Pair<ImageBitmap?, Boolean> = {
            ContextCompat.getDrawable(context, fallback)?.let {
                tintedImageBitmap(it, placeholderTint)
            } to true
        }

        // The value of the try becomes the state. Any exception from download or decode ends in
        // the fallback image; a cancelled load, replaced by a newer one, sets nothing.
        image.value = try {
            // Reuse from cache if present
            val cacheKey = when (imageSource) {
                is ImageSource.Path -> "${imageSource.instanceId}/${imageSource.path}"
                is ImageSource.Url -> imageSource.url ?: "null-url"
            }
            // A hit sets the state directly and returns from the whole effect, so the try's value
            // is never assigned.
            CacheLock.withLock {
                val entry = Cache[cacheKey]
                if (entry != null) {
                    Napier.v(tag = "PicassoImage", message = "Cache hit: $cacheKey")

                    // This is a cache hit, so set the image to the cached one, update the cache entry
                    // and return
                    image.value = entry.image to false
                    // Refreshing the access time on each hit is what makes eviction drop the least
                    // recently used images first.
                    Cache[cacheKey] = entry.copy(lastAccessedAt = Clock.System.now())
                    return@LaunchedEffect
                }
            }

            // No entry, not showing a cached image
            Napier.v(tag = "PicassoImage", message = "Cache miss: $cacheKey")

            // The download runs outside the lock, so two views missing the same key at once both
            // download, and the later store replaces the earlier entry.
            val result = if (isInPreview) {
                fallbackImage()
            } else {
                when (imageSource) {
                    is ImageSource.Path -> {
                        val path = imageSource.path
                        if (path != null) {
                            // At most 5 downloads run at once across every image in the process;
                            // further loads suspend here until a permit frees.
                            RequestSemaphore.withPermit {
                                val gduc = SharedBaseInjector.get().genericDownloadUseCase()
                                val bytes = gduc.execute(GenericDownloadUseCase.Params.FromPrinter(path, true, imageSource.instanceId))
                                // decodeByteArray returns null for bytes it cannot decode, which
                                // leads to the fallback rather than an exception.
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                                    ?.let { it to false } ?: fallbackImage()
                            }
                        } else fallbackImage()
                    }

                    is ImageSource.Url -> {
                        val url = imageSource.url
                        if (url != null) {
                            RequestSemaphore.withPermit {
                                val gduc = SharedBaseInjector.get().genericDownloadUseCase()
                                val bytes = gduc.execute(GenericDownloadUseCase.Params.FromPublicWeb(url))
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                                    ?.let { it to false } ?: fallbackImage()
                            }
                        } else fallbackImage()
                    }
                }
            }

            val (newImage, isFallback) = result
            // Only real images are cached, so a fallback or failure is retried the next time the
            // source is shown.
            if (!isFallback && newImage != null) {
                // Example with the 20 MiB limit: cached A (8 MiB, older) and B (10 MiB) plus a new
                // 4 MiB image total 22 MiB. A is removed, bringing the total to 14 MiB, and B is
                // then kept because 14 is not above 20.
                CacheLock.withLock {
                    // Evict the least recently accessed entries until the decoded images, the new
                    // one included, fit in the limit
                    var cacheBytes = Cache.values.sumOf { z -> z.image.asAndroidBitmap().byteCount } + newImage.asAndroidBitmap().byteCount

                    // sortedBy builds a new list, so removing from Cache inside forEach does not
                    // modify the collection being iterated.
                    Cache.entries.sortedBy { z -> z.value.lastAccessedAt }
                        .takeWhile { z -> (cacheBytes > MaxCacheSize).also { cacheBytes -= z.value.image.asAndroidBitmap().byteCount } }
                        .forEach { z -> Cache.remove(z.key) }
                    // The new image is stored even when it alone exceeds the limit, after every
                    // older entry has been evicted.
                    Cache[cacheKey] = CacheEntry(
                        lastAccessedAt = Clock.System.now(),
                        image = newImage,
                    )
                }
            }
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The source is logged along with the exception before the fallback is shown.
            Napier.e(message = "Failed to load image: $imageSource", throwable = e, tag = "PicassoImage")
            fallbackImage()
        }
    }

    // Returned at once; the effect fills it in asynchronously.
    return image
}

/**
 * The bytes of decoded images the cache keeps (20 MiB).
 */
private const val MaxCacheSize = 1024 * 1024 * 20
/**
 * Shared by every image composable in the process, capping concurrent downloads at 5.
 */
private val RequestSemaphore = Semaphore(permits = 5)
/**
 * Guards every read and write of Cache, a plain map reached from many load coroutines.
 */
private val CacheLock = Mutex()
/**
 * Keyed by "instanceId/path" or by URL, and kept for the life of the process.
 */
private val Cache = mutableMapOf<String, CacheEntry>()

/**
 * The access time orders eviction, and the bitmap's byteCount is what counts against MaxCacheSize.
 */
private data class CacheEntry(
    val lastAccessedAt: Instant,
    val image: ImageBitmap,
)
