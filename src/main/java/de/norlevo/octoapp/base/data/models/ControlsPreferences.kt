/*
 * Stores, per list id, the saved order of control types and which ones are hidden, and carries
 * them through kotlinx serialization or a hand-written Parcel. writeToParcel and CREATOR must keep
 * the same field order: id, then item count and names, then hidden count and names.
 */
package de.norlevo.octoapp.base.data.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class ControlsPreferences(
    val listId: String,
    val items: List<ControlType> = emptyList(),
    val hidden: List<ControlType> = emptyList()
) : Parcelable {

    /**
     * Items keep every type in pair order and hidden takes those flagged true, e.g.
     * [(A,false),(B,true)] gives items [A,B] and hidden [B].
     */
    constructor(listId: String, list: List<Pair<ControlType, Boolean>>) : this(
        listId = listId,
        items = list.map { it.first },
        hidden = list.mapNotNull { if (it.second) it.first else null }
    )

    // Orders the given types by their saved position (unknown types last) and maps each to whether it is hidden
    fun prepare(list: List<ControlType>) = list.sortedBy { items.indexOf(it).let { i -> if (i < 0) Int.MAX_VALUE else i } }.associateWith { hidden.contains(it) }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(listId)
        writeInt(items.size)
        items.forEach { writeString(it.name) }
        writeInt(hidden.size)
        hidden.forEach { writeString(it.name) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ControlsPreferences> {
            // Each count is read before its names, and valueOf throws if a stored name is no
            // longer a ControlType.
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                ControlsPreferences(
                    listId = readString()!!,
                    items = (0 until readInt()).map { ControlType.valueOf(readString()!!) },
                    hidden = (0 until readInt()).map { ControlType.valueOf(readString()!!) }
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<ControlsPreferences?>(size)
        }
    }
}
