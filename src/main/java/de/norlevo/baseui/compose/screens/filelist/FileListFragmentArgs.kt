/*
 * Holds the optional file and instance id for the file list screen and converts them to and from a
 * Bundle or a SavedStateHandle under the keys "file" and "instanceId". The two writers and the two
 * readers use the same keys, so writing arguments and reading them back gives equal arguments. A
 * key that is absent reads back as null, so an empty Bundle yields FileListFragmentArgs(null,
 * null).
 */
package de.norlevo.baseui.compose.screens.filelist

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import de.norlevo.octoapp.engine.models.files.FileObject
import java.io.Serializable

data class FileListFragmentArgs(
    val file: FileObject? = null,
    val instanceId: String? = null
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // The file is stored as Parcelable if FileObject implements that interface, otherwise as
        // Serializable; if it implements neither, "file" is never written and only the instance id
        // is stored.
        if (Parcelable::class.java.isAssignableFrom(FileObject::class.java)) {
            result.putParcelable("file", this.file as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(FileObject::class.java)) {
            result.putSerializable("file", this.file as Serializable?)
        }
        // A null instanceId is still put, so the key exists and reads back as null.
        result.putString("instanceId", this.instanceId)
        return result
    }

    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(FileObject::class.java)) {
            result["file"] = this.file as Parcelable?
        } else if (Serializable::class.java.isAssignableFrom(FileObject::class.java)) {
            result["file"] = this.file as Serializable?
        }
        result["instanceId"] = this.instanceId
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): FileListFragmentArgs {
            // The class loader is set before any read so the bundle can recreate the stored
            // FileObject.
            bundle.classLoader = FileListFragmentArgs::class.java.classLoader
            val __file : FileObject?
            if (bundle.containsKey("file")) {
                if (Parcelable::class.java.isAssignableFrom(FileObject::class.java) ||
                    Serializable::class.java.isAssignableFrom(FileObject::class.java)) {
                    // The cast throws ClassCastException if the stored value is not a FileObject.
                    __file = bundle.get("file") as FileObject?
                } else {
                    // Reached only when a "file" key exists but FileObject implements neither
                    // Parcelable nor Serializable.
                    throw UnsupportedOperationException(FileObject::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                __file = null
            }
            val __instanceId : String?
            if (bundle.containsKey("instanceId")) {
                __instanceId = bundle.getString("instanceId")
            } else {
                __instanceId = null
            }
            return FileListFragmentArgs(__file, __instanceId)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): FileListFragmentArgs {
            // Follows the same key and null rules as fromBundle, without setting a class loader.
            val __file : FileObject?
            if (savedStateHandle.contains("file")) {
                if (Parcelable::class.java.isAssignableFrom(FileObject::class.java) ||
                    Serializable::class.java.isAssignableFrom(FileObject::class.java)) {
                    __file = savedStateHandle["file"]
                } else {
                    throw UnsupportedOperationException(FileObject::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                __file = null
            }
            val __instanceId : String?
            if (savedStateHandle.contains("instanceId")) {
                __instanceId = savedStateHandle["instanceId"]
            } else {
                __instanceId = null
            }
            return FileListFragmentArgs(__file, __instanceId)
        }
    }
}
