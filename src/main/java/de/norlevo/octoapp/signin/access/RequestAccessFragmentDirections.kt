/*
 * Builds the navigation actions that leave the request-access screen. One is for success and
 * carries the URL, an API key and the backend type; the other is for entering the API key manually
 * and carries only the URL and type. The private constructor and private action classes mean
 * callers obtain NavDirections only through the two companion factories. Each action pairs a
 * resource id with a Bundle that is rebuilt on every read of arguments.
 */
package de.norlevo.octoapp.signin.access

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.signin.R
import java.io.Serializable

class RequestAccessFragmentDirections private constructor() {
  /**
   * As a data class, two success actions with equal URL, key and type compare equal.
   */
  private data class ActionSuccess(
    val webUrl: String,
    val apiKey: String,
    val type: BackendType
  ) : NavDirections {
    override val actionId: Int get() = R.id.action_success

    @Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("webUrl", this.webUrl)
      // The apiKey is stored as a plain string alongside the URL; the type below follows the same
      // Parcelable-then-Serializable order as the argument class.
      result.putString("apiKey", this.apiKey)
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
  }

  private data class ActionManuallyEnterApiKey(
    val webUrl: String,
    val type: BackendType
  ) : NavDirections {
    /**
     * This action omits the apiKey, which is presumably entered on the target screen.
     */
    override val actionId: Int get() = R.id.action_manually_enter_api_key

    @Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("webUrl", this.webUrl)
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
  }

  companion object {
    /**
     * Returning the NavDirections interface keeps the private action class hidden from callers.
     */
    fun actionSuccess(
      webUrl: String,
      apiKey: String,
      type: BackendType
    ): NavDirections = ActionSuccess(webUrl, apiKey, type)

    fun actionManuallyEnterApiKey(webUrl: String, type: BackendType): NavDirections =
        ActionManuallyEnterApiKey(webUrl, type)
  }
}
