/*
 * Bottom sheet dialog fragment that reads a Menu from its arguments and shows it through the
 * MenuHost composable, below a drag handle. Closing the menu publishes its result as a fragment
 * result and dismisses the sheet.
 */
package de.norlevo.baseui.compose.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.norlevo.baseui.compose.framework.components.OctoBottomSheetDragHandle
import de.norlevo.baseui.compose.framework.helpers.ComposeContent
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.menu.Menu

/**
 * The menu sheet: shows the menu of its arguments; the result of closing it goes to the fragment
 * result ResultKey.
 */
class MenuBottomSheetFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Expects the Menu under DefaultAndroidMenuHost.ArgMenu, the key its pushMenu writes;
        // requireNotNull throws when the arguments lack it.
        val menu = requireNotNull(BundleCompat.getParcelable(requireArguments(), DefaultAndroidMenuHost.ArgMenu, Menu::class.java))
        return ComposeContent(this, null) {
            Column {
                OctoBottomSheetDragHandle()
                // MenuHost calls onResult before onDismiss. So the result, which may be null, is
                // set under ResultKey before the sheet goes away; ResultKey serves as both request
                // key and bundle key.
                MenuHost(
                    modifier = Modifier,
                    menu = menu,
                    menuId = MenuId.Other,
                    horizontalMargin = OctoAppTheme.dimens.margin2,
                    onResult = { setFragmentResult(ResultKey, bundleOf(ResultKey to it)) },
                    onDismiss = { dismiss() },
                )
            }
        }
    }

    companion object {
        const val ResultKey = "menu-result"
    }
}
