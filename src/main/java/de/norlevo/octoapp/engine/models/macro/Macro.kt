/*
 * Macro describes a command that can be serialized with kotlinx.serialization and passed between
 * Android components as a Parcelable, and it turns user-entered parameter values into one G-code
 * command line. Each class writes its fields to the parcel in a fixed order, and its CREATOR reads
 * them back in that same order. Macro delegates each of its inputs to Input's own parcel methods,
 * so the field order in writeToParcel and createFromParcel must change together.
 */
package de.norlevo.octoapp.engine.models.macro

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class Macro(
    val id: String,
    val name: String,
    val inputs: List<Input>,
    val description: String? = null,
    val confirmation: String? = null,
) : Parcelable {
    // Parameters that are blank or equal to the input's default value are left out
    fun createGcodeCommand(params: Map<String, String>) = buildString {
        append(id)
        append(" ")
        // A key with no matching input is kept, because firstOrNull yields null and null never
        // equals a value. For example, if TEMP has the default "210", then {TEMP=200, SPEED=""}
        // gives "<id> TEMP=200".
        append(params.filter { it.value.isNotBlank() && inputs.firstOrNull { i -> i.name == it.key }?.defaultValue != it.value }.entries.joinToString(" ") { "${it.key}=${it.value}" })
    }

    @Serializable
    data class Input(
        val name: String,
        val label: String,
        val type: Type,
        val defaultValue: String? = null,
        val minValue: Float? = null,
        val maxValue: Float? = null,
    ) : Parcelable {
        @Serializable
        enum class Type { Float, Int, Any }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Input> {
                override fun createFromParcel(source: Parcel) = source.run {
                    // The fields are read in the order writeToParcel wrote them. Each nullable
                    // float is preceded by an int flag, and the float itself is read only when the
                    // flag is nonzero.
                    Input(
                        readString()!!,
                        readString()!!,
                        Type.valueOf(readString()!!),
                        readString(),
                        if (readInt() == 0) null else readFloat(),
                        if (readInt() == 0) null else readFloat(),
                    )
                }

                override fun newArray(size: Int) = arrayOfNulls<Input?>(size)
            }
        }

        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(label)
            dest.writeString(type.name)
            dest.writeString(defaultValue)
            // A flag of 0 means null and no float follows it. A flag of 1 is followed by the
            // value.
            if (minValue == null) dest.writeInt(0) else {
                dest.writeInt(1)
                dest.writeFloat(minValue)
            }
            if (maxValue == null) dest.writeInt(0) else {
                dest.writeInt(1)
                dest.writeFloat(maxValue)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Macro> {
            override fun createFromParcel(source: Parcel) = source.run {
                Macro(
                    readString()!!,
                    readString()!!,
                    (0 until readInt()).toList().map {
                        Input.CREATOR.createFromParcel(source)
                    },
                    readString(),
                    readString(),
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<Macro?>(size)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeInt(inputs.size)
        inputs.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(description)
        dest.writeString(confirmation)
    }
}
