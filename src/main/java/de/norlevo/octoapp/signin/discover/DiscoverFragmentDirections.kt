/*
 * Builds navigation actions that leave the discover screen, each pairing a destination id with a
 * Bundle of its arguments. Callers get them only through the companion's two factory functions,
 * which return the private data classes typed as NavDirections. The arguments getter builds a new
 * Bundle each time it is read.
 */
package de.norlevo.octoapp.signin.discover

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.signin.R
import java.io.Serializable

class DiscoverFragmentDirections private constructor() {
  private data class ProbeConnection(
    val baseUrl: String,
    val allowApiKeyReuse: String
  ) : NavDirections {
    override val actionId: Int = R.id.probeConnection

    /**
     * The Bundle keys must match the argument names the destination reads, and both values are
     * stored as strings.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("baseUrl", this.baseUrl)
        result.putString("allowApiKeyReuse", this.allowApiKeyReuse)
        return result
      }
  }

  private data class RequestAccess(
    val webUrl: String,
    val type: BackendType
  ) : NavDirections {
    override val actionId: Int = R.id.requestAccess

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("webUrl", this.webUrl)
        // The check runs on the declared class, not the value. Parcelable wins over Serializable,
        // and an enum class takes the Serializable branch because Java enums implement
        // Serializable.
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
    public fun requestAccess(webUrl: String, type: BackendType): NavDirections =
        RequestAccess(webUrl, type)

    public fun probeConnection(baseUrl: String, allowApiKeyReuse: String): NavDirections =
        ProbeConnection(baseUrl, allowApiKeyReuse)
  }
}
