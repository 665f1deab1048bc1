package de.norlevo.baseui.compose.screens.signin

import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import de.norlevo.octoapp.MainActivity
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.viewmodels.SignInViewModelCore.State
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    @Test
    fun `with no printer saved the start shows the sign-in, a printer URL is probed and saved`() = MoonrakerStandIn().start().use { standIn ->
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val host = activity.supportFragmentManager.findFragmentById(R.id.mainNavController) as NavHostFragment
        assertEquals(R.id.signInFragment, host.navController.currentDestination?.id)
        val screen = host.childFragmentManager.primaryNavigationFragment as SignInFragment
        val root = (screen.requireView() as ViewGroup).getChildAt(0) as ViewRootForTest
        assertTrue(root.semanticsOwner.unmergedRootSemanticsNode.all().any { it.config.getOrNull(SemanticsProperties.TestTag) == "sign-in" })
        // Once saved the controls follow, whose banner spins while connecting: frames only as the clock advances
        ShadowChoreographer.setPaused(true)

        // What the URL sheet hands on for a typed URL
        ViewModelProvider(screen)[SignInViewModel::class.java].moveToState(State.Probe(standIn.url, BackendType.Moonraker, emptyMap()))
        val repository = SharedBaseInjector.get().printerConfigRepository
        repeat(300) {
            if (repository.getActiveInstanceSnapshot() != null) return@repeat
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        val saved = repository.getActiveInstanceSnapshot()!!
        assertEquals(BackendType.Moonraker, saved.type)
        assertEquals(standIn.url.trimEnd('/'), saved.webUrl.toString().trimEnd('/'))
    }
}
