/*
 * Generic serializable envelope carrying one value of any type under the key result.
 */
package de.norlevo.octoapp.engine.moonraker.dto.framework

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerResultWrapper<Result>(val result: Result)
