/*
 * Builds the menu for managing printer instances: one edit entry per stored config, then entries
 * to add an instance and to change the sort order. The menu has no fields of its own, so its items
 * are rebuilt from the repository on every call, and parceling only writes and reads back a single
 * int.
 */
package de.norlevo.octoapp.menu.controlcenter

import android.os.Parcel
import android.os.Parcelable
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.SimpleMenu

class ManageOctoPrintInstancesMenu : SimpleMenu {
    override val title: String get() = de.norlevo.octoapp.sharedcommon.utils.getString("control_center___manage_menu___title")
    override val id = "manage-instances"

    /**
     * Order is the position in getAll, so the third config gets order 2; the add and sort entries
     * always come after every instance entry.
     */
    override suspend fun getMenuItems(): List<MenuItem> = SharedBaseInjector.get().printerConfigRepository.getAll().mapIndexed { index, printer ->
        EditInstanceMenuItem(
            instanceId = printer.id,
            label = printer.label,
            order = index,
        )
    } + AddInstanceMenuItem() + SortOrderMenuItem()

    override fun describeContents() = 0
    /**
     * Must stay paired with createFromParcel, which reads exactly this one int back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(1)
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ManageOctoPrintInstancesMenu> = Creator()
        const val AddNewInstanceResult = "add-new"
    }

    class Creator : Parcelable.Creator<ManageOctoPrintInstancesMenu> {
        override fun createFromParcel(parcel: Parcel) = ManageOctoPrintInstancesMenu().also {
            parcel.readInt()
        }

        override fun newArray(size: Int) = arrayOfNulls<ManageOctoPrintInstancesMenu>(size)
    }
}
