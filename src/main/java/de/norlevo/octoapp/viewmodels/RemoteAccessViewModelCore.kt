package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.GetRemoteServiceConnectUrlUseCase
import de.norlevo.octoapp.base.usecase.HandleObicoAppPortalSuccessUseCase
import de.norlevo.octoapp.base.usecase.HandleOctoEverywhereAppPortalSuccessUseCase
import de.norlevo.octoapp.sharedcommon.http.framework.installBasicAuthInterceptorPlugin
import de.norlevo.octoapp.sharedcommon.url.isObicoUrl
import de.norlevo.octoapp.sharedcommon.url.isOctoEverywhereUrl
import de.norlevo.octoapp.sharedexternalapis.http.ExternalApiHttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.appendPathSegments
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The ways to reach a printer from outside its network. Its alternative URL belongs to one of
 * them: OctoEverywhere's or Obico's (linked through their portals, which send the browser back to
 * the app), an ngrok tunnel, or else one entered by hand.
 */
class RemoteAccessViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val graph = SharedBaseInjector.get()

    val octoEverywhere = object : RemoteAccessBaseViewModelCore(instanceId) {
        override val tag = "RemoteAccessOctoEverywhere"
        override val remoteServiceName = "OctoEverywhere"
        override fun Url.isMyUrl() = isOctoEverywhereUrl()
    }
    val obico = object : RemoteAccessBaseViewModelCore(instanceId) {
        override val tag = "RemoteAccessObico"
        override val remoteServiceName = "obico"
        override fun Url.isMyUrl() = isObicoUrl()
    }
    val ngrok = RemoteAccessNgrokViewModelCore(instanceId)
    val manual = RemoteAccessBaseViewModelCore(instanceId)

    // In the order they claim the alternative URL: what no service claims was entered by hand
    private val cores = mapOf(Service.OctoEverywhere to octoEverywhere, Service.Obico to obico, Service.Ngrok to ngrok, Service.Manual to manual)

    /**
     * The connected service comes first; one whose connection broke is failed too.
     */
    val state: Flow<State> = combine(graph.printerConfigRepository.instanceInformationFlow(instanceId), combine(cores.values.map { it.loadingFlow }) { it.any { l -> l } }) { config, loading ->
        val connected = cores.entries.firstOrNull { it.value.isConnected(config) }?.key
        State(
            services = Service.entries.sortedBy { it != connected },
            installedServices = Service.entries.filter { it.plugin != null && config?.hasPlugin(it.plugin) == true },
            connectedServices = listOfNotNull(connected),
            failedServices = listOfNotNull(connected?.takeIf { config?.remoteConnectionFailure != null }),
            url = config?.alternativeWebUrl?.takeIf { connected != null },
            failure = config?.remoteConnectionFailure?.message,
            loading = loading,
        )
    }

    /**
     * Runs [block]; a failure goes to errors and gives null.
     */
    suspend fun <T> reporting(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        reportException(e)
        null
    }

    /**
     * The page of [service] (at [baseUrl], a server of one's own, else the public one) that links
     * the printer and sends the browser back to the app.
     */
    suspend fun getConnectUrl(service: GetRemoteServiceConnectUrlUseCase.RemoteService, baseUrl: Url? = null) = reporting {
        graph.getRemoteServiceConnectUrlUseCase().execute(GetRemoteServiceConnectUrlUseCase.Params(instanceId, service, baseUrl))
    }

    /**
     * A service's portal sent the browser back with [returnUrl] (`<appId>://remote-access/<service>/<instanceId>?…`).
     */
    suspend fun handleAppPortalReturn(service: String, returnUrl: Url) = reporting {
        when (service) {
            "octoeverywhere" -> graph.handleOctoEverywhereAppPortalSuccessUseCase().execute(HandleOctoEverywhereAppPortalSuccessUseCase.Params(instanceId, returnUrl))
            "obico" -> graph.handleObicoAppPortalSuccessUseCase().execute(HandleObicoAppPortalSuccessUseCase.Params(instanceId, returnUrl))
            else -> throw IllegalArgumentException("Unknown remote service $service")
        }
    }

    /**
     * Removes the alternative URL, whichever service gave it.
     */
    suspend fun disconnect() = reporting { manual.setRemoteUrl("") }

    /**
     * What went through the printer's Obico tunnel this month and what it may carry; asked from the
     * tunnel with its own credentials. Null while Obico is not connected.
     */
    suspend fun getObicoDataUsage(): DataUsage? = reporting {
        val tunnel = graph.printerConfigRepository[instanceId]?.takeIf { obico.isConnected(it) }?.alternativeWebUrl ?: return@reporting null
        ExternalApiHttpClient().apply { installBasicAuthInterceptorPlugin() }.use { client ->
            client.get(URLBuilder(tunnel).appendPathSegments("_tsd_", "tunnelusage", "").build()).body<DataUsage>()
        }
    }

    enum class Service(val plugin: String?) {
        OctoEverywhere("octoeverywhere"), Obico("obico"), Ngrok("ngrok"), Manual(null)
    }

    data class State(
        val services: List<Service>,
        val installedServices: List<Service>,
        val connectedServices: List<Service>,
        val failedServices: List<Service>,
        val url: Url? = null,
        val failure: String? = null,
        val loading: Boolean = false,
    )

    @Serializable
    data class DataUsage(
        val total: Long,
        @SerialName("monthly_cap") val monthlyCap: Long,
    )
}
