/*
 * Tests WearOsSocksProxy startup in MainApplication under Robolectric, with WearableStandIn.Shadow
 * replacing the wearable API classes. The watch test marks the device as a watch, runs onCreate,
 * and waits for a capability query. It checks there is no proxy address while no node is attached.
 * After attaching a Phone with the proxy capability, it sends bytes through the local socket and
 * reads them back. The phone test checks that onCreate creates no proxy there and that
 * constructing the entry point directly throws.
 */
package de.norlevo.octoapp.base.network.wear

import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import de.norlevo.octoapp.MainApplication
import de.norlevo.octoapp.R
import java.io.DataInputStream
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.wearable.WearableStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WearableStandIn.Shadow::class], instrumentedPackages = ["com.google.android.gms.wearable"])
class WearOsSocksProxyTest {

    /**
     * Robolectric creates the application for each test; the watch test runs onCreate again after
     * changing the system feature.
     */
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()

    /**
     * WearableStandIn.phone is static, so it is closed and cleared to keep one test's node from
     * leaking into the next.
     */
    @After
    fun tearDown() {
        WearableStandIn.phone?.close()
        WearableStandIn.phone = null
    }

    /**
     * Polls value() every 20 ms and returns its first non-null result. If 10 seconds pass, it
     * fails with "No " followed by what.
     */
    private fun <T> await(what: String, value: () -> T?): T {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            value()?.let { return it }
            if (System.currentTimeMillis() > until) fail("No $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun `on a watch the start relays a local client's bytes over a channel to the nearby node's exit and back, with no node no address`() {
        // Set before onCreate, because the start decides from this feature whether to create the
        // proxy.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WATCH, true)
        // The count before the start, so the next wait only passes on a query made after onCreate.
        val queries = WearableStandIn.capabilityQueries.get()
        app.onCreate()
        val proxy = requireNotNull(app.wearOsSocksProxy)
        await("capability query") { WearableStandIn.capabilityQueries.get().takeIf { it > queries } }
        // Gives the proxy time to handle the empty capability answer, so the null below reflects
        // no node and not merely an early check.
        Thread.sleep(200)
        assertNull(proxy.getSocketAddress())

        // Advertises the capability string the proxy looks for, which makes this Phone the nearby
        // node.
        val phone = WearableStandIn.Phone(setOf(app.getString(R.string.rpc_capability___socks_proxy)))
        WearableStandIn.phone = phone
        val address = await("proxy address") { proxy.getSocketAddress() }
        Socket(address.address, address.port).use { client ->
            client.getOutputStream().apply { write("hello phone".toByteArray()); flush() }
            // 11 is the byte length of "hello phone". readFully blocks until all of them arrive or
            // the stream ends.
            val answer = ByteArray(11).also { DataInputStream(client.getInputStream()).readFully(it) }
            assertEquals("hello phone", String(answer))
        }
        // The Phone records what reached it, showing the bytes crossed the channel and were not
        // merely echoed locally.
        assertEquals("hello phone", phone.received)
    }

    @Test
    fun `on a phone the start skips the entry point, which refuses to run there`() {
        // Without FEATURE_WATCH set, onCreate created no proxy.
        assertNull(app.wearOsSocksProxy)
        val error = assertThrows(IllegalArgumentException::class.java) { WearOsSocksProxyEntryPoint(app) }
        assertEquals("This class should only be run on Wear OS watches!", error.message)
    }
}
