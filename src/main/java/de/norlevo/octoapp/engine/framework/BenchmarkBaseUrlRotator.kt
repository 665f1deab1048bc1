package de.norlevo.octoapp.engine.framework

import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Upgrades by probing all URLs at once and taking the one that answered fastest; a URL whose probe
 * fails or throws is out. Probes run at most once per rebenchmarkInterval unless forced.
 */
class BenchmarkBaseUrlRotator(
    urls: List<UrlWithHeaders>,
    rebenchmarkInterval: Duration = 30.seconds,
) : BaseUrlRotator(urls, rebenchmarkInterval) {

    override suspend fun findBestUrl(probe: suspend (BaseUrlRotator) -> Boolean) = coroutineScope {
        urls.map { url ->
            async {
                val start = TimeSource.Monotonic.markNow()
                val works = try {
                    probe(Single(url))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    false
                }
                url.takeIf { works }?.let { it to start.elapsedNow() }
            }
        }.awaitAll().filterNotNull().minByOrNull { it.second }?.first
    }
}
