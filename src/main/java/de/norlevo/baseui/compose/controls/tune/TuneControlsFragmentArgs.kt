/*
 * Carries the single required instanceId navigation argument and converts it to and from a Bundle
 * or SavedStateHandle under the key "instanceId". Both read paths reject a missing key or a null
 * value with IllegalArgumentException, so an instance built by either factory always holds a
 * non-null id.
 */
package de.norlevo.baseui.compose.controls.tune

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class TuneControlsFragmentArgs(
  val instanceId: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("instanceId", this.instanceId)
    return result
  }

  /**
   * Builds a fresh handle holding only this argument, mirroring toBundle.
   */
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("instanceId", this.instanceId)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): TuneControlsFragmentArgs {
      // Points the bundle at this class's loader before any value is read from it.
      bundle.classLoader = TuneControlsFragmentArgs::class.java.classLoader
      val __instanceId : String?
      if (bundle.containsKey("instanceId")) {
        __instanceId = bundle.getString("instanceId")
        // The key can be present with a null value, so passing the containsKey check alone does
        // not make the value usable.
        if (__instanceId == null) {
          throw IllegalArgumentException("Argument \"instanceId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"instanceId\" is missing and does not have an android:defaultValue")
      }
      return TuneControlsFragmentArgs(__instanceId)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): TuneControlsFragmentArgs {
      val __instanceId : String?
      if (savedStateHandle.contains("instanceId")) {
        __instanceId = savedStateHandle["instanceId"]
        if (__instanceId == null) {
          throw IllegalArgumentException("Argument \"instanceId\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"instanceId\" is missing and does not have an android:defaultValue")
      }
      return TuneControlsFragmentArgs(__instanceId)
    }
  }
}
