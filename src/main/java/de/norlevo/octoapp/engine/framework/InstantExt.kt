package de.norlevo.octoapp.engine.framework

import kotlin.math.roundToLong
import kotlin.time.Instant

/**
 * Epoch seconds with fraction, to the millisecond.
 */
fun Instant.Companion.fromEpochSeconds(seconds: Double) = fromEpochMilliseconds((seconds * 1000).roundToLong())
