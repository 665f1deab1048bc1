/*
 * Checks BenchmarkBaseUrlRotator against two base URLs, a local one listed first and a remote one
 * second. The first test drives request with a block that fails for chosen URLs, then asserts the
 * order tried, the result and which URL stays active. The second test first makes remote active
 * the same way. It then hooks consumeActiveFlow and calls considerUpgradingConnection to see when
 * the rotator moves back to local and how many reconnects that causes.
 */
package de.norlevo.octoapp.engine.framework

import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.ktor.http.Url
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Test

class BaseUrlRotatorTest {

    private val local = UrlWithHeaders(Url("http://printer.local/"))
    private val remote = UrlWithHeaders(Url("https://remote.example/"))

    @Test
    fun `request moves on to the next url after an io error and keeps it active`() = runBlocking {
        val rotator = BenchmarkBaseUrlRotator(listOf(local, remote))
        val tried = mutableListOf<UrlWithHeaders>()
        // local throws IOException, so the rotator runs the block again with remote, which answers
        // "ok"; tried therefore records both URLs in list order.
        val result = rotator.request { url ->
            tried += url
            if (url == local) throw IOException("unreachable") else "ok"
        }
        assertEquals("ok", result)
        assertEquals(listOf(local, remote), tried)
        assertEquals(remote, rotator.activeUrl.value)

        // Other errors are not retried, and when all fail the first error is thrown
        assertFailsWith<IllegalStateException> { rotator.request { error("bad") } }
        // The host in the message shows which attempt's error surfaced: remote, left active by the
        // first call, is the one named.
        val e = assertFailsWith<IOException> { rotator.request { throw IOException("down ${it.url.host}") } }
        assertEquals("down remote.example", e.message)
    }

    @Test
    fun `upgrade switches to the fastest working url and reconnects`() = runBlocking {
        val rotator = BenchmarkBaseUrlRotator(listOf(local, remote))
        rotator.request { if (it == local) throw IOException("unreachable") else Unit }
        var reconnects = 0
        var localWorks = false
        // update decides per candidate: remote answers 50 ms late, and local counts as working
        // only once localWorks is true; flowScope counts reconnects.
        rotator.consumeActiveFlow(
            active = MutableStateFlow(false),
            update = { candidate ->
                if (candidate.activeUrl.value == remote) delay(50)
                candidate.activeUrl.value != local || localWorks
            },
            flowScope = { reconnects++ },
        )

        // With local still failing, even an upgrade that ignores thresholds keeps remote and
        // causes no reconnect.
        rotator.considerUpgradingConnection("test", ignoreThresholds = true)
        assertEquals(remote, rotator.activeUrl.value)
        assertEquals(0, reconnects)

        localWorks = true
        rotator.considerUpgradingConnection("test", ignoreThresholds = false)
        assertEquals(remote, rotator.activeUrl.value, "Threshold not passed yet")
        // Ignoring thresholds, the working and faster local URL wins, and the switch fires
        // flowScope exactly once.
        rotator.considerUpgradingConnection("test", ignoreThresholds = true)
        assertEquals(local, rotator.activeUrl.value)
        assertEquals(1, reconnects)
    }
}
