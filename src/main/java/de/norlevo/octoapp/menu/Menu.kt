package de.norlevo.octoapp.menu

import android.net.Uri
import android.os.Parcelable
import de.norlevo.baseui.ext.open
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * A menu: a title, optional texts around it and the items listed. Parcelable, so a host can
 * rebuild it after a restart.
 */
interface Menu : Parcelable {
    val id: String
    val title: String?
    val subtitleFlow: Flow<String?>? get() = null
    val bottomTextFlow: Flow<String?>? get() = null

    /**
     * Shown instead of the items when the menu has none.
     */
    val emptyStateAnimation: MenuAnimation? get() = null
    val emptyStateActionText: String? get() = null
    suspend fun onEmptyStateAction(host: MenuHost) = Unit

    /**
     * A custom view replacing the text header, or one shown below it.
     */
    val customHeaderViewType: String? get() = null
    val customViewType: String? get() = null

    suspend fun getMenuItems(): List<MenuItem>

    /**
     * Called when a link in the menu's title or texts is tapped. Opens it unless a menu handles it
     * itself.
     */
    fun onUrlOpened(host: MenuHost, url: String) = Uri.parse(url).open()
}

/**
 * A menu with fixed texts.
 */
interface SimpleMenu : Menu {
    override val title: String
    val subtitle: String? get() = null
    override val subtitleFlow: Flow<String?>? get() = subtitle?.let { flowOf(it) }
}
