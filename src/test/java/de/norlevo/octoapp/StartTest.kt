package de.norlevo.octoapp

import androidx.fragment.app.FragmentContainerView
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import io.ktor.http.Url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun `app starts and shows the splash`() {
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is MainApplication)
        // With a printer saved the splash stays (without one the sign-in follows, see SignInTest)
        SharedBaseInjector.get().printerConfigRepository.setActive(PrinterConfigurationV3(id = "p", webUrl = Url("http://printer.local"), apiKey = "", type = BackendType.OctoPrint), "test")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val host = activity.supportFragmentManager.findFragmentById(R.id.mainNavController) as NavHostFragment
        assertEquals(R.id.splashFragment, host.navController.currentDestination?.id)
        assertNotNull(activity.findViewById<FragmentContainerView>(R.id.mainNavController).findViewById(R.id.octoView))
    }
}
