/*
 * Converts the optional category argument of the plugin library screen between a typed value and
 * either a Bundle or a SavedStateHandle. toBundle and toSavedStateHandle always store the
 * "category" key, even when it is null. fromBundle and fromSavedStateHandle return null when the
 * key is missing, so an empty Bundle yields a category of null.
 */
package de.norlevo.octoapp.help.plugins

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class PluginsLibraryFragmentArgs(
  val category: String? = null
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("category", this.category)
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("category", this.category)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): PluginsLibraryFragmentArgs {
      bundle.classLoader = PluginsLibraryFragmentArgs::class.java.classLoader
      val __category : String?
      if (bundle.containsKey("category")) {
        __category = bundle.getString("category")
      } else {
        __category = null
      }
      return PluginsLibraryFragmentArgs(__category)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): PluginsLibraryFragmentArgs {
      val __category : String?
      if (savedStateHandle.contains("category")) {
        // A key stored with a null value also gives null here, so a missing key and a null value
        // read the same.
        __category = savedStateHandle["category"]
      } else {
        __category = null
      }
      return PluginsLibraryFragmentArgs(__category)
    }
  }
}
