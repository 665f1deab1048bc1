/*
 * Reduces a preferences flow to the status-bar active-instance flag, one value per emission.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.OctoPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<OctoPreferences>.showActiveInstanceFlag() = map {
    it.showActiveInstanceInStatusBar
}
