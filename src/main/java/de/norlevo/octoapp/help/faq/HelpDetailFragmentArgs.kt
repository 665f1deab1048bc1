/*
 * Converts the optional faqId argument of the FAQ detail screen between a typed value and either a
 * Bundle or a SavedStateHandle. The to* methods always write the "faqId" key, even when the value
 * is null. The from* methods read that key back and fall back to null when it is missing.
 */
package de.norlevo.octoapp.help.faq

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class HelpDetailFragmentArgs(
  val faqId: String? = null
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("faqId", this.faqId)
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("faqId", this.faqId)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): HelpDetailFragmentArgs {
      // Points the bundle at this class's class loader before any value is read from it.
      bundle.classLoader = HelpDetailFragmentArgs::class.java.classLoader
      val __faqId : String?
      if (bundle.containsKey("faqId")) {
        __faqId = bundle.getString("faqId")
      } else {
        __faqId = null
      }
      return HelpDetailFragmentArgs(__faqId)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): HelpDetailFragmentArgs {
      val __faqId : String?
      if (savedStateHandle.contains("faqId")) {
        __faqId = savedStateHandle["faqId"]
      } else {
        __faqId = null
      }
      return HelpDetailFragmentArgs(__faqId)
    }
  }
}
