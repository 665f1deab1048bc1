/*
 * Shows the remote access screen for the printer given by the "instanceId" argument, and shows the
 * view model core's errors as a dialog. If the fragment is opened through a deep link that carries
 * a "service" argument, onCreate keeps that service and the link's URL. Once the content is
 * composed, they are handed a single time to the core's portal-return handling.
 */
package de.norlevo.baseui.compose.screens.remoteaccess

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.core.os.BundleCompat
import androidx.navigation.NavController
import de.norlevo.baseui.compose.controls.ControlsErrorDialog
import de.norlevo.baseui.compose.framework.helpers.ComposeContent
import de.norlevo.baseui.compose.screens.ComposeScreenFragment
import io.ktor.http.Url

/**
 * The remote access setup of the active printer, or, opened by a service portal's return link
 * (`<appId>://remote-access/<service>/<instanceId>?…`), of the printer it names, once the link is
 * handled.
 */
class RemoteAccessFragment : ComposeScreenFragment() {

    /**
     * Holds the pending portal return as service name and URL. It is set only on first creation
     * and cleared as soon as its handling starts.
     */
    private var portalReturn: Pair<String, Url>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val link = arguments?.let { BundleCompat.getParcelable(it, NavController.KEY_DEEP_LINK_INTENT, Intent::class.java) }?.data
        val service = arguments?.getString("service")
        // This is skipped when state is restored, so a recreated fragment does not handle the same
        // return link again. With no deep-link intent, or no "service" argument, nothing is kept.
        if (savedInstanceState == null && service != null && link != null) portalReturn = service to Url(link.toString())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeContent(this, arguments?.getString("instanceId"), composeInsets) {
            val vm = rememberRemoteAccessViewModel()
            ControlsErrorDialog(vm.core.errors)
            RemoteAccessScreen()
            portalReturn?.let { (service, url) ->
                LaunchedEffect(url) {
                    // Clearing this first means a later composition of this content, for example
                    // after the view is recreated, does not start the handling again.
                    portalReturn = null
                    vm.core.handleAppPortalReturn(service, url)
                }
            }
        }
}
