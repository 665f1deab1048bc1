package de.norlevo.octoapp.base.models

import kotlinx.serialization.Serializable
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * What decides when the app asks for a review: launches since [firstStart] and whether a print
 * was seen.
 */
@Serializable
data class ReviewFlowConditions(
    val appLaunchCounter: Int = 0,
    val firstStart: Instant = Clock.System.now(),
    val printWasActive: Boolean = false,
)
