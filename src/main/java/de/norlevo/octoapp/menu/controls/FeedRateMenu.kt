/*
 * Shows the feed-rate options of a print's tune state as a menu, one item per option, and hands
 * the chosen speed back as text when the menu closes. For Parcelable support, only the feed-rate
 * input is written, and Creator builds a new menu from it.
 */
package de.norlevo.octoapp.menu.controls

import android.os.Parcel
import android.os.Parcelable
import de.norlevo.octoapp.engine.models.tune.TuneState
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.sharedcommon.utils.getString

class FeedRateMenu(val feedRates: TuneState.Print.FeedRateInput.Specific) : SimpleMenu {

    override val title get() = getString("tune_print___feed_rate_label")
    override val id = "feedRate"

    override suspend fun getMenuItems(): List<MenuItem> = feedRates.options.map {
        OptionMenuItem(label = it.first, speed = it.second)
    }

    private class OptionMenuItem(label: String, val speed: Float) : MenuItem {
        override val title = label
        /**
         * The label also serves as the item id, so two options with the same label share one id.
         */
        override val itemId = label
        override var groupId = ""
        /**
         * toInt truncates the scaled speed, so 1.25 gives 125 and 0.999 gives 99.
         */
        override val order = (speed * 100).toInt()
        override val style = MenuItemStyle.Printer
        override val icon = MenuIcon.Speed
        override val canBePinned = false

        // The selected speed is handed back as the menu result
        override suspend fun onClicked(host: MenuHost?) {
            host?.closeMenu(speed.toString())
        }
    }


    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(feedRates, flags)

    class Creator : Parcelable.Creator<FeedRateMenu> {
        // The stored value must come back non-null, or the !! throws.
        override fun createFromParcel(parcel: Parcel) = FeedRateMenu(parcel.readParcelable(FeedRateMenu::class.java.classLoader)!!)
        override fun newArray(size: Int) = arrayOfNulls<FeedRateMenu>(size)
    }

    companion object {
        /**
         * Exposes CREATOR as a static field, which is where Android looks for a Parcelable's
         * creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<FeedRateMenu> = Creator()
    }
}
