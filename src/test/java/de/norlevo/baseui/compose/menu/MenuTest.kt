/*
 * A Robolectric test hosts a SimpleMenu in MenuScreen on MainActivity and checks the result
 * through the Compose semantics tree: which items appear, in what order, and what taps do. The
 * items record taps in clicked and write the toggle into notifications. Both are fields of the
 * test instance that the assertions read afterwards. MenuScreen renders MenuList only after
 * produceState has prepared the menu, so the test must drain the main looper after committing the
 * fragment and again after tapping.
 */
package de.norlevo.baseui.compose.menu

import android.os.Bundle
import android.os.Parcel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.compose.framework.helpers.ComposeContentWithoutOctoPrint
import de.norlevo.baseui.compose.screens.ComposeScreenFragment
import de.norlevo.octoapp.MainActivity
import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.menu.Menu
import de.norlevo.octoapp.menu.MenuContext
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.menu.ToggleMenuItem
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    /**
     * Ids of the items whose onClicked ran, in tap order. Every Item writes here because Item is
     * an inner class.
     */
    private val clicked = mutableListOf<String>()
    /**
     * Starts false, so the final assertTrue proves that the toggle tap reached
     * handleToggleFlipped.
     */
    private val notifications = MutableStateFlow(false)

    /**
     * Open, so the toggle item can extend it anonymously. The visible flag is returned unchanged
     * by isVisible.
     */
    private open inner class Item(override val itemId: String, override val order: Int, val visible: Boolean = true) : MenuItem {
        override var groupId = ""
        override val style = MenuItemStyle.Settings
        override val icon = MenuIcon.Settings
        override val title = "Title of $itemId"
        override val canBePinned = false
        override suspend fun isVisible(context: MenuContext, systemInfo: SystemInfo) = visible
        override suspend fun onClicked(host: MenuHost?) {
            clicked += itemId
        }
    }

    /**
     * The items come out of order and include an invisible one, so the expected tags first,
     * second, toggle show sorting by order and dropping the item whose isVisible is false.
     */
    private val menu = object : SimpleMenu {
        override val id = "test"
        override val title = "Test menu"
        override suspend fun getMenuItems() = listOf(
            Item("second", 2),
            Item("hidden", 3, visible = false),
            Item("first", 1),
            object : Item("toggle", 4), ToggleMenuItem {
                override val state = notifications
                override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) {
                    notifications.value = enabled
                }
            },
        )

        // The Parcelable members write nothing, so a parceled copy of this menu carries no state.
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit
    }

    /**
     * Pre-order flattening: the node first, then each child's subtree in turn. A root with
     * children A (which holds B) and C gives root, A, B, C, so tag order follows tree order.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    @Test
    fun `menu shows its visible items in order and acts on taps`() {
        // setup() takes the activity through create, start and resume, so the fragment transaction
        // below can commit.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = MenuScreen().also { it.menu = menu }
        // commitNow adds the screen at once, so requireView() is usable on the next lines.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        // Runs pending main-looper work, letting produceState finish prepare and MenuList compose
        // before any node is read.
        ShadowLooper.idleMainLooper()
        // The first child of the fragment's view is taken as the Compose view, and its semantics
        // owner gives the tree.
        val root = (screen.requireView() as ViewGroup).getChildAt(0) as ViewRootForTest
        // Unmerged, so each item keeps its own TestTag node instead of folding into a clickable
        // parent.
        fun nodes() = root.semanticsOwner.unmergedRootSemanticsNode.all()
        // single fails when no node, or more than one, carries the item's tag.
        fun node(id: String) = nodes().single { it.config.getOrNull(SemanticsProperties.TestTag) == "menu-item:$id" }

        // The hidden item's tag must be absent, and the title tag comes first.
        val tags = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
        assertEquals(listOf("menu:title", "menu-item:first", "menu-item:second", "menu-item:toggle"), tags)

        // Calls the click semantics action the way a tap would; the !! fails if the node has no
        // handler.
        node("second").config[SemanticsActions.OnClick].action!!()
        node("toggle").config[SemanticsActions.OnClick].action!!()
        // The handlers are suspend functions, so their effects land only after the looper drains.
        ShadowLooper.idleMainLooper()
        // The toggle's tap must not reach onClicked, so only the plain item's id is recorded.
        assertEquals(listOf("second"), clicked)
        assertTrue(notifications.value)
    }
}

/**
 * A screen hosting a menu's items, as a Compose destination of the app's activity.
 */
class MenuScreen : ComposeScreenFragment() {
    /**
     * Must be assigned before the view is created, because onCreateView reads it and lateinit
     * throws if it is unset.
     */
    lateinit var menu: Menu

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeContentWithoutOctoPrint(this, composeInsets) {
            val host = LocalAndroidMenuHost.current
            // Holds null until the coroutine's single prepare call returns; until then nothing is
            // composed.
            val prepared by produceState<PreparedMenu?>(null) { value = menu.prepare(host, MenuContext.Prepare, SystemInfo()) }
            prepared?.let { MenuList(menu = it, menuHost = host, horizontalMargin = 0.dp, menuId = MenuId.Other) }
        }
}
