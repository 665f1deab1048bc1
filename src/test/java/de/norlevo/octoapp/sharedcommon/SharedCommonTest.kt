package de.norlevo.octoapp.sharedcommon

import de.norlevo.octoapp.sharedcommon.http.framework.resolve
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.sharedcommon.http.framework.toUrlOrNull
import de.norlevo.octoapp.sharedcommon.http.framework.withBasicAuth
import de.norlevo.octoapp.sharedcommon.http.framework.withoutBasicAuth
import de.norlevo.octoapp.sharedcommon.http.framework.withoutQuery
import de.norlevo.octoapp.sharedcommon.url.isOctoEverywhereUrl
import de.norlevo.octoapp.sharedcommon.url.isSharedOctoEverywhereUrl
import de.norlevo.octoapp.sharedcommon.utils.getString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedCommonTest {

    @Test
    fun `getString finds the resource by its name and formats it`() {
        assertEquals("ETA 14:35", getString("eta_x", "14:35"))
        assertThrows(IllegalArgumentException::class.java) { getString("no_such_string") }
    }

    @Test
    fun `url helpers resolve, add and remove credentials and query`() {
        val base = "http://printer.local:7125/api/status?x=1".toUrl()
        assertEquals("http://printer.local:7125/api/status?requestMethod=GET", base.resolve(relativeUrl = "?requestMethod=GET").toString())
        assertEquals("http://printer.local:7125/api/jsonrpc/printer.info:5", base.resolve("jsonrpc/printer.info:5").toString())

        val withAuth = base.withBasicAuth("user", "secret")
        assertEquals("http://user:secret@printer.local:7125/api/status?x=1", withAuth.toString())
        assertEquals("http://printer.local:7125/api/status", withAuth.withoutBasicAuth().withoutQuery().toString())
        assertNull("http://printer:notaport/".toUrlOrNull())

        assertTrue("https://shared-abc.octoeverywhere.com/".toUrl().isOctoEverywhereUrl())
        assertTrue("https://shared-abc.octoeverywhere.com/".toUrl().isSharedOctoEverywhereUrl)
        assertFalse("https://app.octoeverywhere.com/".toUrl().isSharedOctoEverywhereUrl)
        assertFalse("https://notoctoeverywhere.com/".toUrl().isOctoEverywhereUrl())
    }
}
