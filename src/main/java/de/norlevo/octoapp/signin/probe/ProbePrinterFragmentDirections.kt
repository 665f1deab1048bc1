/*
 * Builds the two navigation actions that lead away from the probe screen. Success carries the web
 * URL, API key and backend type, and request access carries the web URL and type. Callers reach
 * them only through the companion factories, which return plain NavDirections. The private data
 * classes just hold the values and produce an action id and an argument Bundle when navigation
 * asks for them.
 */
package de.norlevo.octoapp.signin.probe

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.signin.R
import java.io.Serializable

class ProbePrinterFragmentDirections private constructor() {

    private data class ActionSuccess(
        val webUrl: String,
        val apiKey: String,
        val type: BackendType
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.action_success

        /**
         * A new Bundle is built from the fields on every read. Its keys, "webUrl", "apiKey" and
         * "type", must match the names the destination reads.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("webUrl", this.webUrl)
                result.putString("apiKey", this.apiKey)
                // The test looks at the BackendType class rather than the value, so every instance
                // takes the same branch. Parcelable wins when both interfaces apply. If neither
                // applies, the exception comes when arguments is read, not when the action is
                // created.
                if (Parcelable::class.java.isAssignableFrom(
                        BackendType::class.java
                    )
                ) {
                    result.putParcelable("type", this.type as Parcelable)
                } else if (Serializable::class.java.isAssignableFrom(
                        BackendType::class.java
                    )
                ) {
                    result.putSerializable("type", this.type as Serializable)
                } else {
                    throw UnsupportedOperationException(BackendType::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                return result
            }
    }

    /**
     * Behaves like ActionSuccess without the apiKey entry, and points at R.id.request_access
     * instead.
     */
    private data class RequestAccess(
        val webUrl: String,
        val type: BackendType
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.request_access

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("webUrl", this.webUrl)
                if (Parcelable::class.java.isAssignableFrom(
                        BackendType::class.java
                    )
                ) {
                    result.putParcelable("type", this.type as Parcelable)
                } else if (Serializable::class.java.isAssignableFrom(
                        BackendType::class.java
                    )
                ) {
                    result.putSerializable("type", this.type as Serializable)
                } else {
                    throw UnsupportedOperationException(BackendType::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                return result
            }
    }

    companion object {
        /**
         * The factories are the only way to build these actions, because both data classes are
         * private to this class.
         */
        fun requestAccess(webUrl: String, type: BackendType): NavDirections = RequestAccess(webUrl, type)

        fun actionSuccess(webUrl: String, apiKey: String, type: BackendType): NavDirections =
            ActionSuccess(webUrl, apiKey, type)
    }
}
