/*
 * Supplies the NavDirections for the two actions that leave the manual API key screen, and neither
 * action carries arguments.
 */
package de.norlevo.octoapp.signin.apikey

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import de.norlevo.octoapp.signin.R

class ManualApiKeyFragmentDirections private constructor() {
    companion object {
        fun actionReadQrCode(): NavDirections = ActionOnlyNavDirections(R.id.action_read_qr_code)

        fun actionSuccess(): NavDirections = ActionOnlyNavDirections(R.id.action_success)
    }
}
