/*
 * Hosts the app's navigation and follows the printer state from BaseOrchestratorViewModelCore.
 * While the activity is started, each navigation state maps to a destination and a printer id, and
 * only a pair that differs from the last one navigates, clearing the back stack. Links from the
 * launch or from a new intent wait in pendingLink until the controls screen is shown. They then
 * either set a repair state or follow a deep link. Error events from the orchestrator become
 * dialogs, and an active printer with the companion plugin is registered once per instance id.
 */
package de.norlevo.octoapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import de.norlevo.baseui.OctoActivity
import de.norlevo.baseui.compose.menu.MenuBottomSheetFragment
import de.norlevo.octoapp.base.di.BaseInjector
import de.norlevo.octoapp.base.usecase.RegisterWithCompanionPluginUseCase
import de.norlevo.octoapp.databinding.MainActivityBinding
import de.norlevo.octoapp.menu.controlcenter.ManageOctoPrintInstancesMenu
import de.norlevo.octoapp.viewmodels.BaseOrchestratorViewModelCore
import de.norlevo.octoapp.viewmodels.BaseOrchestratorViewModelCore.ErrorEvent
import de.norlevo.octoapp.viewmodels.BaseOrchestratorViewModelCore.NavigationState
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class MainActivity : OctoActivity() {

    private lateinit var binding: MainActivityBinding
    /**
     * The last destination and instance id navigated to. It is used to skip repeated states and to
     * tell whether the controls screen is shown.
     */
    private var navigatedTo: Pair<Int, String?>? = null
    /**
     * A link waiting for the controls screen. openLink clears it.
     */
    private var pendingLink: Uri? = null
    /**
     * The instance id last registered with its companion plugin, so repeated Active states for
     * that id don't register again.
     */
    private var registeredWith: String? = null
    /**
     * Created with this activity instance. A recreated activity builds a new one and starts
     * collecting it afresh.
     */
    private val orchestrator by lazy { BaseOrchestratorViewModelCore() }

    /**
     * Looked up on every read, so it follows the NavHostFragment currently in the layout.
     */
    override val navController
        get() = (supportFragmentManager.findFragmentById(R.id.mainNavController) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app's links open once the state's destination is shown, not under the nav host's start
        pendingLink = intent.data?.also { intent = Intent(intent).setData(null) }
        binding = MainActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A menu sheet closed to add a printer opens the sign-in for it
        (supportFragmentManager.findFragmentById(R.id.mainNavController) as NavHostFragment).childFragmentManager
            .setFragmentResultListener(MenuBottomSheetFragment.ResultKey, this) { _, result ->
                if (result.getString(MenuBottomSheetFragment.ResultKey) == ManageOctoPrintInstancesMenu.AddNewInstanceResult) navController.navigate(R.id.signInFragment)
            }

        // Without an active printer the sign-in, else its controls; a repair signs in to that printer again
        lifecycleScope.launch {
            // Both collectors are cancelled when the activity stops and restarted when it starts
            // again. navigatedTo survives the restart, so the current state emitted again is
            // filtered out instead of navigating a second time.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Launched on its own, because collect suspends and would otherwise block the
                // navigation collector below.
                launch { orchestrator.errorEvents.collect(::showError) }
                // Every state passes through registerWithCompanion before it is mapped, including
                // states the filter then drops.
                orchestrator.navigationState.onEach(::registerWithCompanion).map {
                    when (it) {
                        // For example, Active("a") maps to controlsFragment to "a". If the next
                        // state is Active("a") again, the pair equals navigatedTo and is dropped.
                        NavigationState.Login -> R.id.signInFragment to null
                        is NavigationState.Active -> R.id.controlsFragment to it.instanceId
                        is NavigationState.Repair -> R.id.signInFragment to it.instanceId
                    }
                }.filter { it != navigatedTo }.collect { (destination, instanceId) ->
                    navigatedTo = destination to instanceId
                    // popUpTo the graph's id with inclusive removes every earlier entry, so the
                    // new destination is the only screen on the back stack.
                    navController.navigate(destination, bundleOf("instanceId" to instanceId), navOptions { popUpTo(navController.graph.id) { inclusive = true } })
                    // A waiting link opens only on arrival at the controls screen. When the
                    // destination is sign-in, it stays pending.
                    pendingLink?.takeIf { destination == R.id.controlsFragment }?.let(::openLink)
                }
            }
        }
    }

    // The printer's companion plugin sends its notifications to this device once registered there
    private fun registerWithCompanion(state: NavigationState) {
        // For example, Active("a") with the plugin installed registers "a" once. A later
        // Active("a") returns here, while Active("b") registers "b".
        if (state !is NavigationState.Active || !state.companionPluginInstalled || state.instanceId == registeredWith) return
        registeredWith = state.instanceId
        // A failure is only logged. registeredWith is already set, so no retry happens for that
        // id.
        lifecycleScope.launch {
            try {
                BaseInjector.get().registerWithCompanionUseCase().execute(RegisterWithCompanionPluginUseCase.Params(state.instanceId))
            } catch (e: Exception) {
                Napier.e(tag = "MainActivity", message = "Registration with the companion plugin of ${state.instanceId} failed", throwable = e)
            }
        }
    }

    // The active printer's error, with its action as the button: a refused key leads to signing in to the printer again
    private fun showError(event: ErrorEvent) = showDialog(
        OctoActivity.Message.DialogMessage(
            text = { event.message },
            positiveButton = { getString(if (event.action != null) R.string.sign_in___continue else android.R.string.ok) },
            onPositiveButtonClicked = { event.action?.invoke() },
        )
    )

    /**
     * Replaces any earlier pending link, and an intent without data clears it. When the controls
     * screen is already shown, the link opens at once; otherwise it waits for the navigation
     * collector.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pendingLink = intent.data
        pendingLink?.takeIf { navigatedTo?.first == R.id.controlsFragment }?.let(::openLink)
    }

    /**
     * A /fix-connection link sets the orchestrator's manual navigation state to Repair for the
     * given printer, stamped with the current time. The !! throws if the link has no instanceId.
     * Other links are followed only when the nav graph declares a matching deep link, and ignored
     * otherwise.
     */
    private fun openLink(link: Uri) {
        // Cleared first, so a later navigation to the controls screen does not open the same link
        // again.
        pendingLink = null
        // The link to fix a printer's connection repairs it as the error's action does
        if (link.path == "/fix-connection") orchestrator.manualNavigationState.value = NavigationState.Repair(link.getQueryParameter("instanceId")!!) to Clock.System.now()
        else if (navController.graph.hasDeepLink(link)) navController.navigate(link)
    }
}
