package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.UpdateNgrokTunnelUseCase
import de.norlevo.octoapp.engine.octoprint.dto.message.NgrokPluginMessage
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.sharedcommon.http.framework.withBasicAuth
import de.norlevo.octoapp.sharedcommon.url.isNgrokUrl
import io.ktor.http.Url
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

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

    /**
     * While collected on a printer that supports it: keeps the printer's connection open and hands
     * each tunnel its ngrok plugin reports, the last one first, to UpdateNgrokTunnelUseCase. A
     * failure goes to errors and ends it.
     */
    val autoConnect: Flow<Unit> = supportsAutoConnect.distinctUntilChanged().flatMapLatest { supported ->
        val provider = SharedBaseInjector.get().printerEngineProvider
        if (!supported) emptyFlow() else channelFlow {
            launch { provider.eventFlow(tag, instanceId).collect() }
            provider.passiveCachedMessageFlow(tag, NgrokPluginMessage::class, instanceId).filterNotNull().collect { send(it) }
        }
    }.map { SharedBaseInjector.get().updateNgrokTunnelUseCase().execute(UpdateNgrokTunnelUseCase.Params(instanceId, it.tunnel)) }
        .catch { reportException(it) }

    override fun Url.isMyUrl() = isNgrokUrl()

    // Adds fixed basic auth credentials to the URL
    override fun modifyUrl(url: Url) = url.withBasicAuth("xxx", "xxx")
}
