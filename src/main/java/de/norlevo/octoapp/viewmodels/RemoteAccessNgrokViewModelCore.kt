package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.sharedcommon.http.framework.withBasicAuth
import de.norlevo.octoapp.sharedcommon.url.isNgrokUrl
import io.ktor.http.Url
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class RemoteAccessNgrokViewModelCore(instanceId: String) : RemoteAccessBaseViewModelCore(instanceId) {
    override val tag = "RemoteAccessNgrokViewModelCore"
    override val remoteServiceName = "ngrok"
    /**
     * Emits a single false, so this screen never shows a loading state.
     */
    override val loadingFlow: Flow<Boolean> = flowOf(false)
    /**
     * Emits true only when the instance reports an OctoPrint interface; missing instance or system
     * info yields false.
     */
    val supportsAutoConnect = SharedBaseInjector.get().printerConfigRepository.instanceInformationFlow(instanceId)
        .map { it?.systemInfo?.interfaceType == SystemInfo.Interface.OctoPrint }

    override fun Url.isMyUrl() = isNgrokUrl()

    // Adds fixed basic auth credentials to the URL
    override fun modifyUrl(url: Url) = url.withBasicAuth("xxx", "xxx")
}
