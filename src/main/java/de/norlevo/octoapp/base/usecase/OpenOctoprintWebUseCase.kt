package de.norlevo.octoapp.base.usecase

import android.content.Context
import android.content.Intent
import android.net.Uri
import de.norlevo.octoapp.base.network.CachedDns
import io.ktor.http.URLBuilder

/**
 * Opens the printer's web interface in the browser, at the URL the app uses. Browsers can't
 * resolve ".local" names, so such a host is replaced by the address the app resolved.
 */
class OpenOctoprintWebUseCase(
    private val getActiveHttpUrlUseCase: GetActiveHttpUrlUseCase,
    private val cachedDns: CachedDns,
    private val context: Context,
) : UseCase<OpenOctoprintWebUseCase.Params, Unit>() {

    data class Params(val instanceId: String?)

    override suspend fun doExecute(param: Params, logger: Logger) {
        val url = getActiveHttpUrlUseCase.execute(GetActiveHttpUrlUseCase.Params(param.instanceId))
        val resolved = if (url.host.endsWith(".local")) {
            URLBuilder(url).apply { host = cachedDns.lookup(url.host).first().hostAddress ?: url.host }.build()
        } else {
            url
        }
        logger.i("Opening $resolved")
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resolved.toString())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
