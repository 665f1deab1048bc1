/*
 * Holds the arguments for the probe-printer screen, a required baseUrl and an optional instanceId,
 * and converts them to and from a Bundle or a SavedStateHandle. All four conversions use the same
 * string keys, "baseUrl" and "instanceId", so a value written by one side is found by the other.
 * Reading rejects a missing or null baseUrl but accepts a missing instanceId.
 */
package de.norlevo.octoapp.signin.probe

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class ProbePrinterFragmentArgs(
    val baseUrl: String,
    val instanceId: String? = null,
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("baseUrl", this.baseUrl)
        // The key is written even when instanceId is null, so the bundle always contains it and
        // fromBundle reads back null.
        result.putString("instanceId", this.instanceId)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("baseUrl", this.baseUrl)
        result.set("instanceId", this.instanceId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ProbePrinterFragmentArgs {
            // The bundle's class loader is set to this class's loader before any value is read
            // from it.
            bundle.setClassLoader(ProbePrinterFragmentArgs::class.java.classLoader)
            // baseUrl has no default: a missing key or a key holding null both end in
            // IllegalArgumentException, so the returned args always carry a non-null baseUrl.
            val _arg_baseUrl: String?
            if (bundle.containsKey("baseUrl")) {
                _arg_baseUrl = bundle.getString("baseUrl")
                if (_arg_baseUrl == null) {
                    throw IllegalArgumentException("Argument \"baseUrl\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"baseUrl\" is missing and does not have an android:defaultValue")
            }
            val _arg_instanceId: String?
            _arg_instanceId = if (bundle.containsKey("instanceId")) {
                bundle.getString("instanceId")
            } else {
                null
            }
            return ProbePrinterFragmentArgs(_arg_baseUrl, _arg_instanceId)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ProbePrinterFragmentArgs {
            // Applies the same rules as fromBundle, reading through the SavedStateHandle instead
            // of a Bundle.
            val _arg_baseUrl: String?
            if (savedStateHandle.contains("baseUrl")) {
                _arg_baseUrl = savedStateHandle["baseUrl"]
                if (_arg_baseUrl == null) {
                    throw IllegalArgumentException("Argument \"baseUrl\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"baseUrl\" is missing and does not have an android:defaultValue")
            }
            val _arg_instanceId: String?
            _arg_instanceId = if (savedStateHandle.contains("instanceId")) {
                savedStateHandle["instanceId"]
            } else {
                null
            }
            return ProbePrinterFragmentArgs(_arg_baseUrl, _arg_instanceId)
        }
    }
}
