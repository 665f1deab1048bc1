/*
 * Holds the two navigation arguments of the manual API key screen, a web URL string and a
 * BackendType. It converts them to and from a Bundle or a SavedStateHandle under the keys "webUrl"
 * and "type". When writing, it chooses Parcelable or Serializable storage for the type by checking
 * at runtime which interface BackendType implements, and when reading it repeats that check before
 * using the value. Both readers reject a missing or null value for either key with
 * IllegalArgumentException, so each one only returns fully populated arguments.
 */
package de.norlevo.octoapp.signin.apikey

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import de.norlevo.octoapp.base.data.models.BackendType
import java.io.Serializable

data class ManualApiKeyFragmentArgs(
    val webUrl: String,
    val type: BackendType,
) : NavArgs {
    fun toBundle() = Bundle().apply {
        putString("webUrl", this@ManualApiKeyFragmentArgs.webUrl)
        // The Parcelable check runs first, so a BackendType that implements both interfaces is
        // stored with putParcelable.
        if (Parcelable::class.java.isAssignableFrom(BackendType::class.java)) {
            putParcelable("type", this@ManualApiKeyFragmentArgs.type as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(BackendType::class.java)) {
            putSerializable("type", this@ManualApiKeyFragmentArgs.type as Serializable)
        } else {
            // Throwing here aborts toBundle as a whole, so the caller never gets a Bundle that
            // holds "webUrl" but lacks "type".
            throw UnsupportedOperationException(BackendType::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
    }

    fun toSavedStateHandle(): SavedStateHandle = SavedStateHandle().apply {
        set("webUrl", this@ManualApiKeyFragmentArgs.webUrl)
        // This uses the same check order as toBundle, so both containers store the type in the
        // same form.
        if (Parcelable::class.java.isAssignableFrom(BackendType::class.java)) {
            set("type", this@ManualApiKeyFragmentArgs.type as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(BackendType::class.java)) {
            set("type", this@ManualApiKeyFragmentArgs.type as Serializable)
        } else {
            throw UnsupportedOperationException(BackendType::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ManualApiKeyFragmentArgs {
            // The class loader is set before any read so that unparcelling the stored type value
            // can resolve this app's classes.
            bundle.classLoader = ManualApiKeyFragmentArgs::class.java.classLoader
            val __webUrl : String?
            if (bundle.containsKey("webUrl")) {
                // getString returns null both for an explicit null and for a value of some other
                // type, so both cases end in the exception below.
                __webUrl = bundle.getString("webUrl")
                if (__webUrl == null) {
                    throw IllegalArgumentException("Argument \"webUrl\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"webUrl\" is missing and does not have an android:defaultValue")
            }
            val __type : BackendType?
            if (bundle.containsKey("type")) {
                if (Parcelable::class.java.isAssignableFrom(BackendType::class.java) ||
                        Serializable::class.java.isAssignableFrom(BackendType::class.java)) {
                    // Because bundle.get is untyped, a stored value of another class fails this
                    // cast with ClassCastException rather than IllegalArgumentException.
                    __type = bundle.get("type") as BackendType?
                } else {
                    throw UnsupportedOperationException(BackendType::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__type == null) {
                    throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
            }
            return ManualApiKeyFragmentArgs(__webUrl, __type)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                ManualApiKeyFragmentArgs {
            val __webUrl : String?
            if (savedStateHandle.contains("webUrl")) {
                __webUrl = savedStateHandle["webUrl"]
                if (__webUrl == null) {
                    throw IllegalArgumentException("Argument \"webUrl\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"webUrl\" is missing and does not have an android:defaultValue")
            }
            val __type : BackendType?
            if (savedStateHandle.contains("type")) {
                if (Parcelable::class.java.isAssignableFrom(BackendType::class.java) ||
                        Serializable::class.java.isAssignableFrom(BackendType::class.java)) {
                    // Unlike fromBundle, this path sets no class loader and reads the value
                    // straight from the handle by key.
                    __type = savedStateHandle["type"]
                } else {
                    throw UnsupportedOperationException(BackendType::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__type == null) {
                    throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
            }
            return ManualApiKeyFragmentArgs(__webUrl, __type)
        }
    }
}
