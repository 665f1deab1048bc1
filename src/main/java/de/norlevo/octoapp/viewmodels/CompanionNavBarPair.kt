/*
 * Joins a companion plugin message and a nav bar temperature message into one Kotlin Pair, with
 * the companion message first and the nav bar message second.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.octoprint.dto.message.CompanionPluginMessage
import de.norlevo.octoapp.engine.octoprint.dto.message.NavBarTempPluginMessage

internal suspend fun companionNavBarPair(
    message: CompanionPluginMessage,
    navBarMessage: NavBarTempPluginMessage,
) = message to navBarMessage
