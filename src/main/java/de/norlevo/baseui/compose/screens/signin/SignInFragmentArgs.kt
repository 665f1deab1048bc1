/*
 * Carries the optional instanceId navigation argument for the sign-in screen and converts it to
 * and from a Bundle or a SavedStateHandle, both under the same "instanceId" key. The from*
 * factories read what the to* methods write, so renaming the key in only one place breaks the
 * round trip.
 */
package de.norlevo.baseui.compose.screens.signin

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class SignInFragmentArgs(
    val instanceId: String? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("instanceId", this.instanceId)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("instanceId", this.instanceId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SignInFragmentArgs {
            bundle.classLoader = SignInFragmentArgs::class.java.classLoader
            val __instanceId : String?
            if (bundle.containsKey("instanceId")) {
                __instanceId = bundle.getString("instanceId")
            } else {
                __instanceId = null
            }
            return SignInFragmentArgs(__instanceId)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): SignInFragmentArgs {
            val __instanceId : String?
            if (savedStateHandle.contains("instanceId")) {
                __instanceId = savedStateHandle["instanceId"]
            } else {
                __instanceId = null
            }
            return SignInFragmentArgs(__instanceId)
        }
    }
}
