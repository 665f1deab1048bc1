package de.norlevo.baseui.compose.screens.remoteaccess

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.norlevo.octoapp.base.usecase.GetRemoteServiceConnectUrlUseCase
import de.norlevo.octoapp.viewmodels.RemoteAccessViewModelCore
import io.ktor.http.Url

/**
 * The Obico page: the server's page that makes a tunnel to the printer, and the tunnel's data
 * usage.
 */
class ConfigureObicoViewController(private val core: RemoteAccessViewModelCore) {

    var dataUsage by mutableStateOf<RemoteAccessViewModelCore.DataUsage?>(null)
        private set

    /**
     * The tunnel page of the Obico server at [baseUrl], the public one for null.
     */
    suspend fun getLoginUrl(baseUrl: String?) = core.getConnectUrl(GetRemoteServiceConnectUrlUseCase.RemoteService.Obico, baseUrl?.let(::Url))

    suspend fun reloadDataUsage() {
        dataUsage = core.getObicoDataUsage()
    }
}
