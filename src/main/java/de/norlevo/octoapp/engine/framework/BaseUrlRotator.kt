package de.norlevo.octoapp.engine.framework

import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.github.aakira.napier.Napier
import java.io.IOException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the URLs a printer can be reached at, first the preferred one, and the one in use. A
 * request that fails with an I/O error is repeated with the other URLs; the first that works
 * becomes active. An engine may also ask to upgrade to a better URL (see [considerUpgradingConnection]).
 */
abstract class BaseUrlRotator(
    val urls: List<UrlWithHeaders>,
    private val upgradeInterval: Duration,
) {
    private val tag = "BaseUrlRotator"
    private val mutableActiveUrl = MutableStateFlow(urls.first())
    private val upgradeLock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var lastUpgradeAt = Instant.DISTANT_PAST
    private var probe: (suspend (BaseUrlRotator) -> Boolean)? = null
    private var onActiveChanged: () -> Unit = {}

    val activeUrl: StateFlow<UrlWithHeaders> = mutableActiveUrl.asStateFlow()

    init {
        require(urls.isNotEmpty()) { "At least one URL is needed" }
    }

    /**
     * Runs block with the active URL, then with each other URL until one does not fail with an I/O
     * error. Other errors are thrown at once; if all URLs fail, the first error is thrown.
     */
    suspend fun <T> request(block: suspend (UrlWithHeaders) -> T): T {
        val active = activeUrl.value
        var firstError: Exception? = null
        for (url in listOf(active) + (urls - active)) {
            try {
                return block(url).also {
                    if (url != active) switchTo(url, "request")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                Napier.w(tag = tag, message = "Request to ${url.url} failed: ${e::class.simpleName}: ${e.message}")
                firstError = firstError ?: e
            }
        }
        throw requireNotNull(firstError)
    }

    /**
     * Looks for a better URL than the active one and switches to it. Without ignoreThresholds this
     * happens at most once per upgrade interval. Needs the probe given to [consumeActiveFlow].
     */
    suspend fun considerUpgradingConnection(tag: String, ignoreThresholds: Boolean): Unit = upgradeLock.withLock {
        val probe = probe ?: return@withLock
        val now = Clock.System.now()
        if (!ignoreThresholds && now - lastUpgradeAt < upgradeInterval) return@withLock
        lastUpgradeAt = now
        Napier.d(tag = this.tag, message = "Considering upgrade ($tag) from ${activeUrl.value.url}")
        findBestUrl(probe)?.let { switchTo(it, tag) }
    }

    /**
     * Starts watching the engine: whenever it becomes active, an upgrade is considered. update
     * probes a candidate (given as a rotator of that one URL) and tells whether it works;
     * flowScope is called after the active URL changed, e.g. to reconnect.
     */
    fun consumeActiveFlow(active: StateFlow<Boolean>, update: suspend (BaseUrlRotator) -> Boolean, flowScope: () -> Unit) {
        probe = update
        onActiveChanged = flowScope
        scope.launch {
            active.filter { it }.collect { considerUpgradingConnection("active", ignoreThresholds = false) }
        }
    }

    /**
     * The URL to switch to, or null to keep the active one.
     */
    protected abstract suspend fun findBestUrl(probe: suspend (BaseUrlRotator) -> Boolean): UrlWithHeaders?

    protected class Single(url: UrlWithHeaders) : BaseUrlRotator(listOf(url), Duration.INFINITE) {
        override suspend fun findBestUrl(probe: suspend (BaseUrlRotator) -> Boolean) = null
    }

    private fun switchTo(url: UrlWithHeaders, reason: String) {
        if (mutableActiveUrl.value == url) return
        Napier.i(tag = tag, message = "Switching from ${mutableActiveUrl.value.url} to ${url.url} ($reason)")
        mutableActiveUrl.value = url
        onActiveChanged()
    }
}
