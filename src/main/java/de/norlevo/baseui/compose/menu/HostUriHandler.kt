package de.norlevo.baseui.compose.menu

import android.net.Uri
import androidx.compose.ui.platform.UriHandler
import de.norlevo.baseui.ext.open
import de.norlevo.octoapp.menu.MenuHost

/**
 * Opens links tapped in a menu. The user leaves the menu with the link, so it is closed.
 */
class HostUriHandler(private val host: MenuHost) : UriHandler {
    override fun openUri(uri: String) {
        Uri.parse(uri).open()
        host.closeMenu()
    }
}
