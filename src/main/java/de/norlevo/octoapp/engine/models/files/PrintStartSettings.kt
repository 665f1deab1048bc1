/*
 * Holds the settings offered when a print starts, plus an optional description, and makes the
 * whole structure Parcelable by hand. Each concrete Setting writes its fields in a fixed order in
 * writeToParcel and reads them back in the same order in its Parcel constructor, so the two must
 * be changed together. The outer class writes a count followed by each setting, tagged with its
 * class, so the right subclass is rebuilt on read. getValue looks a setting up by key and casts
 * its value, returning the caller's default when that fails.
 */
package de.norlevo.octoapp.engine.models.files

import android.os.Parcel
import android.os.Parcelable

/**
 * Data class to hold the settings for a print job.
 * The class has a utility method to read the value for a given [Setting], which falls back
 * to the default if the setting is missing or its value has another type.
 */
data class PrintStartSettings(
    val settings: List<Setting<*>>,
    val description: String?,
) : Parcelable {

    /**
     * Derived from settings at construction and not parcelled, so it is rebuilt on read; duplicate
     * keys collapse into one entry.
     */
    val keys = settings.map { it.key }.toSet()

    constructor() : this(emptyList(), null)

    /**
     * The first setting with a matching key wins. A missing key, or a value whose type is not T,
     * yields the default; for example, asking for a ToggleSetting's key with default "off" returns
     * "off", because the Boolean fails the reified cast.
     */
    inline fun <reified T> getValue(key: String, default: T): T =
        settings.firstOrNull { it.key == key }?.value as? T ?: default

    enum class Kind {
        Timelapse,
        LevelBed,
        BedTexture,
        Calibrate,
        PreDownloadGcode,
        AutoRefill,
        FilamentMapping,
    }

    sealed class Setting<T> : Parcelable {
        abstract val key: String
        abstract val label: String
        abstract val value: T
        abstract val kind: Kind?
        abstract val group: String

        data class ToggleSetting(
            override val key: String,
            override val label: String,
            override val value: Boolean,
            override val kind: Kind? = null,
            override val group: String = DEFAULT_GROUP,
        ) : Setting<Boolean>() {

            /**
             * Reads key, label, value flag, kind marker, optional kind name, then group, mirroring
             * writeToParcel; each !! throws if a null string was written.
             */
            constructor(parcel: Parcel) : this(
                key = parcel.readString()!!,
                label = parcel.readString()!!,
                value = parcel.readInt() != 0,
                kind = parcel.readInt().takeIf { it != 0 }?.let { Kind.valueOf(parcel.readString()!!) },
                group = parcel.readString()!!,
            )

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(key)
                parcel.writeString(label)
                parcel.writeInt(if (value) 1 else 0)
                // The marker is written before the name so the reader knows whether a string
                // follows.
                if (kind != null) {
                    parcel.writeInt(1)
                    parcel.writeString(kind.name)
                } else {
                    parcel.writeInt(0)
                }
                parcel.writeString(group)
            }

            override fun describeContents() = 0

            companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<ToggleSetting> {
                    override fun createFromParcel(parcel: Parcel) = ToggleSetting(parcel)
                    override fun newArray(size: Int) = arrayOfNulls<ToggleSetting>(size)
                }
            }
        }

        data class RevolvingOptionSetting(
            override val key: String,
            override val label: String,
            val options: List<Option>,
            override val value: String,
            override val kind: Kind? = null,
            override val group: String = DEFAULT_GROUP,
        ) : Setting<String>() {

            constructor(parcel: Parcel) : this(
                key = parcel.readString()!!,
                label = parcel.readString()!!,
                options = List(parcel.readInt()) { Option(parcel) },
                value = parcel.readString()!!,
                kind = parcel.readInt().takeIf { it != 0 }?.let { Kind.valueOf(parcel.readString()!!) },
                group = parcel.readString()!!,
            )

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(key)
                parcel.writeString(label)
                parcel.writeInt(options.size)
                // Options are written inline rather than through writeParcelable, so no class name
                // precedes them.
                options.forEach { it.writeToParcel(parcel, flags) }
                parcel.writeString(value)
                if (kind != null) {
                    parcel.writeInt(1)
                    parcel.writeString(kind.name)
                } else {
                    parcel.writeInt(0)
                }
                parcel.writeString(group)
            }

            override fun describeContents() = 0

            data class Option(
                val value: String,
                val label: String,
            ) : Parcelable {

                constructor(parcel: Parcel) : this(
                    value = parcel.readString()!!,
                    label = parcel.readString()!!,
                )

                override fun writeToParcel(parcel: Parcel, flags: Int) {
                    parcel.writeString(value)
                    parcel.writeString(label)
                }

                override fun describeContents() = 0

                companion object {
                    @JvmField
                    val CREATOR = object : Parcelable.Creator<Option> {
                        override fun createFromParcel(parcel: Parcel) = Option(parcel)
                        override fun newArray(size: Int) = arrayOfNulls<Option>(size)
                    }
                }
            }

            companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<RevolvingOptionSetting> {
                    override fun createFromParcel(parcel: Parcel) = RevolvingOptionSetting(parcel)
                    override fun newArray(size: Int) = arrayOfNulls<RevolvingOptionSetting>(size)
                }
            }
        }

        companion object {
            /**
             * Used as the group of any setting built without an explicit group.
             */
            private const val DEFAULT_GROUP = "print_setting"
        }
    }

    constructor(parcel: Parcel) : this(
        settings = List(parcel.readInt()) { parcel.readParcelable(PrintStartSettings::class.java.classLoader)!! },
        description = parcel.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(settings.size)
        // writeParcelable stores the concrete class name before the fields, which lets the reader
        // rebuild the right Setting subclass.
        settings.forEach { dest.writeParcelable(it, flags) }
        dest.writeString(description)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PrintStartSettings> {
            override fun createFromParcel(parcel: Parcel) = PrintStartSettings(parcel)
            override fun newArray(size: Int) = arrayOfNulls<PrintStartSettings>(size)
        }
    }
}
