/*
 * Carries the two navigation arguments for the request-access screen, a web URL string and a
 * BackendType, and converts them to and from a Bundle or a SavedStateHandle. The writers store
 * them under the keys "webUrl" and "type", and the readers look up the same keys, so those strings
 * must stay identical across all four methods. The type value is stored as Parcelable if
 * BackendType implements that interface, otherwise as Serializable, and any other case throws
 * UnsupportedOperationException. Reading throws IllegalArgumentException when either key is
 * missing or holds null.
 */
package de.norlevo.octoapp.signin.access

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import de.norlevo.octoapp.base.data.models.BackendType
import java.io.Serializable

data class RequestAccessFragmentArgs(
  val webUrl: String,
  val type: BackendType
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("webUrl", this.webUrl)
    // Parcelable is tested first, so a BackendType implementing both interfaces is written with
    // putParcelable. The test depends only on the class, so every instance takes the same branch.
    if (Parcelable::class.java.isAssignableFrom(BackendType::class.java)) {
      result.putParcelable("type", this.type as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(BackendType::class.java)) {
      result.putSerializable("type", this.type as Serializable)
    } else {
      throw UnsupportedOperationException(BackendType::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    // The SavedStateHandle uses the same keys and branch order as toBundle, so either container
    // can be read back by the matching from method.
    result.set("webUrl", this.webUrl)
    if (Parcelable::class.java.isAssignableFrom(BackendType::class.java)) {
      result.set("type", this.type as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(BackendType::class.java)) {
      result.set("type", this.type as Serializable)
    } else {
      throw UnsupportedOperationException(BackendType::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): RequestAccessFragmentArgs {
      // Setting the class loader lets the bundle rebuild a Parcelable BackendType from this app's
      // classes when get is called below.
      bundle.classLoader = RequestAccessFragmentArgs::class.java.classLoader
      val __webUrl : String?
      if (bundle.containsKey("webUrl")) {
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
          // bundle.get returns an untyped value. Casting to the nullable BackendType lets a stored
          // null reach the null check below instead of failing the cast.
          __type = bundle.get("type") as BackendType?
        } else {
          throw UnsupportedOperationException(BackendType::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__type == null) {
          throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
      }
      // Both locals are smart cast to non-null here, because every null or missing path above has
      // already thrown.
      return RequestAccessFragmentArgs(__webUrl, __type)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
        RequestAccessFragmentArgs {
      val __webUrl : String?
      if (savedStateHandle.contains("webUrl")) {
        // The value type is inferred as String? from the declared local.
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
          // Unlike fromBundle, no class loader is set; the value is taken as the handle holds it.
          __type = savedStateHandle["type"]
        } else {
          throw UnsupportedOperationException(BackendType::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__type == null) {
          throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
      }
      // The result carries the same two values that toSavedStateHandle wrote, so a round trip
      // returns an equal data class.
      return RequestAccessFragmentArgs(__webUrl, __type)
    }
  }
}
