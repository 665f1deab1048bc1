package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.sharedcommon.url.RemoteServiceUrls
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.appendPathSegments

/**
 * The page of a remote service where the user links the printer to the app. When done, the
 * service sends the browser back to the app's return URL (handled by the
 * Handle...AppPortalSuccess use cases). [Params.baseUrl] is a self-hosted service instead of the
 * public one.
 */
class GetRemoteServiceConnectUrlUseCase(
    private val platform: Platform,
) : UseCase<GetRemoteServiceConnectUrlUseCase.Params, String>() {

    enum class RemoteService { OctoEverywhere, Obico }

    data class Params(val instanceId: String, val remoteService: RemoteService, val baseUrl: Url? = null)

    override suspend fun doExecute(param: Params, logger: Logger): String {
        val returnUrl = "${platform.appId}://remote-access/${param.remoteService.name.lowercase()}/${param.instanceId}"
        return when (param.remoteService) {
            RemoteService.OctoEverywhere -> URLBuilder(param.baseUrl ?: RemoteServiceUrls.octoEverywhere).apply {
                appendPathSegments("appportal", "v1", "")
                parameters.append("appid", platform.appId)
                parameters.append("returnUrl", returnUrl)
            }

            RemoteService.Obico -> URLBuilder(param.baseUrl ?: RemoteServiceUrls.obico).apply {
                appendPathSegments("tunnels", "new", "")
                parameters.append("app", getString("app_name"))
                parameters.append("platform", platform.platformName)
                parameters.append("success_redirect_url", returnUrl)
            }
        }.buildString()
    }
}
