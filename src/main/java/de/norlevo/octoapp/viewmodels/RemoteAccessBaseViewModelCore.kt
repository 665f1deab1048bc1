package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.SetAlternativeWebUrlUseCase
import de.norlevo.octoapp.base.utils.urlFromStringInput
import io.ktor.http.Url
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * One way to reach a printer from outside its network: the printer's alternative URL belongs to
 * it when [isMyUrl] (or the URL was saved for [remoteServiceName]). As it is, this is the URL
 * entered by hand: it takes any URL and names no service.
 */
open class RemoteAccessBaseViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {
    open val tag = "RemoteAccessBaseViewModelCore"
    open val remoteServiceName: String? = null
    open val loadingFlow: Flow<Boolean> = flowOf(false)
    private val setAlternativeWebUrlUseCase = SharedBaseInjector.get().setAlternativeWebUrlUseCase()

    open fun Url.isMyUrl() = true

    open fun modifyUrl(url: Url) = url

    fun isConnected(config: PrinterConfigurationV3?) = config?.alternativeWebUrl?.let {
        it.isMyUrl() || (remoteServiceName != null && config.alternativeWebUrlPlugin == remoteServiceName)
    } == true

    /**
     * Saves the typed URL (without a scheme taken as http) as the printer's alternative URL; the
     * use case refuses what is no HTTP(S) URL, and a blank one removes it.
     */
    suspend fun setRemoteUrl(typed: String) {
        val url = urlFromStringInput(typed, null)?.let { modifyUrl(Url(it)).toString() } ?: typed
        setAlternativeWebUrlUseCase.execute(SetAlternativeWebUrlUseCase.Params(instanceId, url, plugin = remoteServiceName))
    }
}
