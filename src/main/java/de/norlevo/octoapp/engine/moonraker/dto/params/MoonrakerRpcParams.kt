/*
 * Sealed parameter type for Moonraker RPC calls; serialization goes through
 * MoonrakerRpcParamsSerializer rather than generated code.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcParamsSerializer
import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable(MoonrakerRpcParamsSerializer::class)
sealed interface MoonrakerRpcParams {

    val httpRequestMethod: HttpMethod
    val representableAsUrlQueryOnHttp: Boolean
}
