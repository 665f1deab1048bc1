package de.norlevo.octoapp.sharedcommon.ext

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.toByteArray

/**
 * Reads the channel to its end.
 */
suspend fun ByteReadChannel.readFully(): ByteArray = toByteArray()
