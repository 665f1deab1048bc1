/*
 * Runs the printer sign-in as a state machine in which each step hands off to the next through
 * moveToState. moveToState stores a State together with a rising counter in a MutableStateFlow.
 * The public state flow maps each stored value through flatMapLatest to a flow that does that
 * state's work: discovery, probing, requesting an API key, or saving. That work often ends by
 * calling moveToState, which cancels the running flow and starts the next one. start chooses the
 * first real state, and activate and delete act on the repository directly without going through
 * the state machine.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.NetworkService
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.base.usecase.execute
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.http.framework.toUrlOrNull
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Url
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * The instance holds a single sign-in session; allowNetworkInSplash decides whether discovery may
 * use the network while the splash is still showing.
 */
class SignInViewModelCore(private val allowNetworkInSplash: Boolean) {

    companion object {
        /**
         * 3.5 s serves both as the splash length and as the minimum time a probe takes before its
         * result is shown.
         */
        private val mainProcessDuration = 3.5.seconds
        /**
         * Computed once when the companion is first initialised and shared by every instance, so a
         * splash only happens within 3.5 s of that moment, not 3.5 s after each sign-in starts.
         */
        private val splashUntil = Clock.System.now() + mainProcessDuration
    }

    /**
     * urlString is what moveToState registers with the sensitive data mask; states without a URL
     * pass null.
     */
    sealed class State(open val urlString: String?) {
        data object Initial : State(null)

        data class Splash(
            val until: Instant,
        ) : State(urlString = null)

        data class Discover(
            val services: List<NetworkService> = emptyList(),
            val configs: List<PrinterConfigurationV3> = emptyList(),
            val hasQuickSwitch: Boolean = false,
        ) : State(urlString = null)

        /**
         * Passes url.toString() up as urlString, so the requested URL is registered with the mask
         * like a probed one.
         */
        data class AccessRequest(
            val url: UrlWithHeaders,
            val reusedInstanceId: String?,
            val loginUrl: Url? = null,
            val type: BackendType,
            val serialNumber: String? = null,
        ) : State(url.toString())

        data class AccessRequestFailed(
            val url: UrlWithHeaders,
            val reusedInstanceId: String?,
            val exception: Throwable,
            val type: BackendType,
        ) : State(url.toString())

        /**
         * finding stays null while the probe runs; it is set only on the Probe that
         * createProbeFlow emits when no ready finding came back.
         */
        data class Probe(
            override val urlString: String,
            val type: BackendType,
            val headers: Map<String, String>?,
            val apiKey: String? = null,
            val reusedInstanceId: String? = null,
            val finding: TestPrinterNetworkStackUseCase.Finding? = null,
        ) : State(urlString)

        data class Success(val config: PrinterConfigurationV3) : State(urlString = null)
    }

    /**
     * JSON payload read by fetchPreConfiguration: printerConfig goes unparsed to importRaw,
     * activateInstanceId must name an instance present after the import, and preferences are
     * written into settings.
     */
    @Serializable
    private data class PreConfiguration(
        val printerConfig: String,
        val activateInstanceId: String,
        val preferences: List<Preference>,
    ) {
        /**
         * type is matched case-insensitively against string, long, int, double, float and boolean;
         * a numeric value that does not parse throws, and for boolean any text other than "true"
         * (ignoring case) stores false.
         */
        @Serializable
        data class Preference(
            val key: String,
            val type: String,
            val value: String,
        )
    }

    private data class PreConfigurationResult(
        val webUrl: String,
        val apiKey: String,
        val instanceId: String,
    )

    private val tag = "SignInViewModelCore"
    private val printerConfigRepository = SharedBaseInjector.get().printerConfigRepository
    private val discoverServicesUseCase = SharedBaseInjector.get().discoverOctoPrintUseCase()
    private val testPrinterNetworkStackUseCase = SharedBaseInjector.get().testPrinterNetworkStackUseCase()
    private val requestApiAccessUseCase = SharedBaseInjector.get().requestApiAccessUseCase()
    private val updateInstanceCapabilitiesUseCase = SharedBaseInjector.get().updateInstanceCapabilitiesUseCase()
    private val octoPrintProvider = SharedBaseInjector.get().printerEngineProvider
    private val octoPreferences = SharedBaseInjector.get().preferences
    private val sensitiveDataMask = SharedBaseInjector.get().sensitiveDataMask
    /**
     * The Int counter makes every stored pair different, so setting an equal State twice still
     * emits and restarts that state's work.
     */
    private val mutableState = MutableStateFlow<Pair<Int, State>>(0 to State.Initial)

    /**
     * flatMapLatest cancels the previous state's flow as soon as a new pair is stored. Initial,
     * Splash and Discover all start a fresh discovery, and AccessRequestFailed is only shown,
     * since it does no work of its own.
     */
    val state: Flow<State> = mutableState.asStateFlow()
        .flatMapLatest { (_, state) ->
            when (state) {
                is State.AccessRequest -> createAccessRequestFlow(state)
                State.Initial -> createDiscoverFlow()
                is State.Probe -> createProbeFlow(state)
                is State.Splash -> createDiscoverFlow()
                is State.Discover -> createDiscoverFlow()
                is State.Success -> createSuccessFlow(state)
                is State.AccessRequestFailed -> flowOf(state)
            }
        }.catch { e ->
            Napier.e("Non-contained exception caught, resetting", e, tag)
            // Any exception not handled inside a state's flow lands here, and Initial is emitted
            // in place of the failed state.
            emit(State.Initial)
        }.onEach { state ->
            Napier.i("Now in state: ${state::class.simpleName}", tag = tag)
        }

    /**
     * Discovery is built from three sources: stored instances, the "quick_switch" feature flag and
     * found network services. The splash flag gates whether services are searched at all, and
     * everything is folded into one state by combinedDiscoverState.
     */
    private fun createDiscoverFlow(): Flow<State> = flow {
        val servicesFlow = discoverServicesUseCase.execute()
        val configsFlow = printerConfigRepository.allInstanceInformationFlow()
        val quickSwitchFlow = BillingManager.isFeatureEnabledFlow("quick_switch")
        val now = Clock.System.now()
        // until is measured from the moment this flow starts, unlike splashingFlow, which uses the
        // shared splashUntil.
        val until = now + mainProcessDuration

        // Emits true as long as the splash screen should be shown
        val splashingFlow = configsFlow.flatMapLatest { configs ->
            flow {
                // Example: configs present and splashUntil 2 s away gives true, then after a 2 s
                // wait, false. With no stored configs, or once splashUntil has passed, it emits
                // false right away. A new configs list restarts this check.
                val remaining = splashUntil - Clock.System.now()
                val splashing = configs.isNotEmpty() && remaining.isPositive()
                emit(splashing)
                if (splashing) {
                    delay(remaining)
                    emit(false)
                }
            }
        }

        // splashDiscoverTransform's result is destructured below into splashing, configs and
        // hasQuickSwitch.
        val splashDiscoverFlow = combine(splashingFlow, configsFlow, quickSwitchFlow, ::splashDiscoverTransform)

        // Null while the network may not be used yet
        val discoverParams = splashDiscoverFlow.map { (splashing, configs, hasQuickSwitch) ->
            if (splashing && !allowNetworkInSplash) null else configs to hasQuickSwitch
        }.distinctUntilChanged()

        // Because of distinctUntilChanged, discovery only restarts when the configs or the
        // quick-switch flag actually change, or when the splash ends, not on every repeated
        // emission.
        val discoveredFlow = discoverParams.flatMapLatest { params ->
            if (params == null) {
                // While discovery must wait, an empty list keeps the combine below emitting so the
                // splash state is still produced.
                flowOf(emptyList<NetworkService>())
            } else {
                FilteredDiscoverFlow(servicesFlow, this@SignInViewModelCore, params.first, params.second)
            }
        }

        // combine waits until each of the four sources has emitted once, then re-emits whenever
        // any of them changes.
        val combined = combine(splashingFlow, discoveredFlow, configsFlow, quickSwitchFlow) { splashing, services, configs, hasQuickSwitch ->
            combinedDiscoverState(until, splashing, services, configs, hasQuickSwitch)
        }

        emitAll(combined)
    }

    /**
     * Drops a service only when quick switch is on and some stored config's webUrl equals the
     * service's parsed URL; with quick switch off every service is kept. Map keys are ignored and
     * only the values are compared.
     */
    internal fun filterAlreadyKnown(
        services: List<NetworkService>,
        configs: Map<String, PrinterConfigurationV3>,
        hasQuickSwitch: Boolean,
    ): List<NetworkService> = services.filter { service ->
        val alreadyKnown = configs.any { it.value.webUrl == service.webUrl.toUrlOrNull() } && hasQuickSwitch
        alreadyKnown.not()
    }

    /**
     * The given Probe is emitted first so the probing screen shows. After that come an optional
     * pre-configuration, the network test and a pad to at least 3.5 s; for example, a test taking
     * 1.2 s is followed by a 2.3 s wait, and a test over 3.5 s gets none. The finding then decides
     * the next state.
     */
    private fun createProbeFlow(state: State.Probe): Flow<State> = flow {
        emit(state)

        // Remember the start so a minimum delay can be ensured later
        val startTime = Clock.System.now()
        // These start from the Probe but may all be replaced by a pre-configuration below.
        var url = state.urlString
        var id = state.reusedInstanceId
        var apiKey = state.apiKey
        var headers = state.headers
        var type = state.type

        // Fetch pre-configuration
        if (url.toUrlOrNull()?.host == "link.sign-in.example") {
            // Pre-configuration only runs for that one host; if it fails, the error is logged and
            // probing continues with the original values.
            try {
                val config = fetchPreConfiguration(url)
                // The imported config's id is kept as the instance id, so a later success reuses
                // the imported instance.
                url = config.webUrl.toString()
                id = config.id
                apiKey = config.apiKey
                headers = config.extraHeaders
                type = config.type
            } catch (e: Exception) {
                Napier.e("Failed pre-configuration", e, tag)
            }
        }

        // Run the network stack test (handle an unexpected error as well)
        val findings = try {
            // Any exception from the test becomes a finding here, so a failed probe reaches the
            // else branch below instead of the outer catch.
            testPrinterNetworkStackUseCase.execute(
                TestPrinterNetworkStackUseCase.Target(
                    url = url,
                    headers = headers.orEmpty(),
                    apiKey = apiKey.orEmpty(),
                    type = type,
                )
            )
        } catch (e: Exception) {
            // Turning the exception into a finding means the user sees it on the Probe screen
            // rather than the whole flow being reset.
            TestPrinterNetworkStackUseCase.Finding.UnexpectedIssue(
                null,
                e,
                "Probe",
            )
        }

        // Ensure a minimum delay
        delay(mainProcessDuration - (Clock.System.now() - startTime))

        // A ready finding becomes the configuration to save; a reused instance id is kept
        fun success(type: BackendType, webUrl: UrlWithHeaders, apiKey: String) = State.Success(
            config = PrinterConfigurationV3(
                type = type,
                id = id ?: UUID.randomUUID().toString(),
                webUrl = webUrl.url,
                apiKey = apiKey,
                extraHeaders = webUrl.headers,
            )
        )

        // Success? Emit success and we are done
        when (findings) {
            // Handle all "ready" states by constructing a final configuration and emitting a success
            is TestPrinterNetworkStackUseCase.Finding.CentauriReady -> moveToState(success(BackendType.Centauri, findings.webUrl, ""))

            is TestPrinterNetworkStackUseCase.Finding.Centauri2Ready -> {
                // If we have a non-blank key, take that, otherwise use the key from the finding
                apiKey = apiKey?.takeIf { it.isNotBlank() } ?: findings.apiKey
                // Example: the Probe carried "" and the finding's key is also "", so apiKey is
                // blank and a key must be requested; a non-blank stored key always takes
                // precedence over the finding's key.
                if (apiKey.isBlank()) {
                    // We don't have a key, need to request one!
                    moveToState(
                        State.AccessRequest(
                            url = findings.webUrl,
                            reusedInstanceId = id,
                            type = BackendType.Centauri2,
                        )
                    )
                } else {
                    // All good :)
                    moveToState(success(BackendType.Centauri2, findings.webUrl, apiKey))
                }
            }

            is TestPrinterNetworkStackUseCase.Finding.OctoPrintReady -> moveToState(success(BackendType.OctoPrint, findings.webUrl, findings.apiKey))

            is TestPrinterNetworkStackUseCase.Finding.MoonrakerReady -> moveToState(success(BackendType.Moonraker, findings.webUrl, findings.apiKey.orEmpty()))

            is TestPrinterNetworkStackUseCase.Finding.BambuReady -> moveToState(success(BackendType.Bambu, findings.webUrl, findings.apiKey))

            // There is an issue we can fix, move to access request state!
            is TestPrinterNetworkStackUseCase.Finding.InvalidApiKey -> {
                // The third positional argument is loginUrl, passed as null. The backend type and
                // serial number come from the finding, not from the probed state.
                moveToState(
                    State.AccessRequest(
                        url = findings.webUrl,
                        reusedInstanceId = id,
                        null,
                        type = findings.type,
                        serialNumber = findings.serialNumber,
                    )
                )
            }

            else -> emit(State.Probe(url, type, headers, apiKey, id, findings))
        }
    }

    /**
     * Emits the request so its screen shows, then waits for the final value of the request use
     * case. A null or empty key leads to AccessRequestFailed, and any other key to Success. If the
     * use case emits nothing, last throws and the outer catch resets to Initial.
     */
    @OptIn(ExperimentalUuidApi::class)
    private fun createAccessRequestFlow(request: State.AccessRequest): Flow<State.AccessRequest> = flow {
        Napier.i("Probing succeeded, requesting API access for: $request", tag = tag)
        emit(request)
        val result = requestApiAccessUseCase(
            url = request.url,
            type = request.type,
        ).last()
        val apiKey = result.apiKey?.takeUnless { it.isEmpty() }

        if (apiKey == null) {
            Napier.i("No API key granted", tag = tag)
            moveToState(
                State.AccessRequestFailed(
                    url = request.url,
                    reusedInstanceId = request.reusedInstanceId,
                    type = request.type,
                    exception = IllegalStateException("Did not receive API access"),
                )
            )
        } else {
            Napier.i("New API key, moving to Success", tag = tag)
            // Reusing the id (for example in repair mode) means Success saves over the existing
            // instance instead of adding a new one.
            val id = request.reusedInstanceId ?: Uuid.random().toString()
            moveToState(
                State.Success(
                    config = PrinterConfigurationV3(
                        id = id,
                        webUrl = request.url.url,
                        apiKey = apiKey,
                        type = request.type,
                        extraHeaders = request.url.headers,
                    ),
                )
            )
        }
    }

    /**
     * A fresh HttpClient is closed in finally even if the download fails. The imported config and
     * settings are already stored before activateInstanceId is checked, so a missing id throws
     * only after the import has happened. The returned config is the stored instance, not values
     * taken from the JSON.
     */
    private suspend fun fetchPreConfiguration(url: String): PrinterConfigurationV3 {
        Napier.w("Importing pre-configuration from $url", tag = tag)
        val client = HttpClient()
        val jsonString = try {
            client.get(url).bodyAsText()
        } finally {
            client.close()
        }

        Napier.w("Download $url: ${jsonString.length} characters", tag = tag)
        val preConfiguration = SharedCommonInjector.get().json.decodeFromString<PreConfiguration>(jsonString)
        Napier.w("Parsed config, importing to printerConfigRepository", tag = tag)
        printerConfigRepository.importRaw(preConfiguration.printerConfig)

        Napier.w("Importing settings...", tag = tag)
        preConfiguration.preferences.forEach { (key, type, value) ->
            Napier.w("  $key -> $type:$value", tag = tag)
            // Unknown type names match no branch and are skipped without a log entry.
            when (type.lowercase()) {
                "string" -> octoPreferences.settings.putString(key, value)
                "long" -> octoPreferences.settings.putLong(key, value.toLong())
                "int" -> octoPreferences.settings.putInt(key, value.toInt())
                "double" -> octoPreferences.settings.putDouble(key, value.toDouble())
                "float" -> octoPreferences.settings.putFloat(key, value.toFloat())
                "boolean" -> octoPreferences.settings.putBoolean(key, value.toBoolean())
            }
        }

        Napier.w("Pre-configuration import completed", tag = tag)
        val config = printerConfigRepository.get(preConfiguration.activateInstanceId)
            ?: throw IllegalArgumentException("Supposed to enable ${preConfiguration.activateInstanceId} but not available (available: ${printerConfigRepository.getAll().joinToString(",") { it.id }})")
        Napier.w("Verified instance ${preConfiguration.activateInstanceId} for ${config.webUrl}", tag = tag)
        return config
    }

    /**
     * Success is only emitted after the config is active and the capabilities poll has finished.
     */
    private fun createSuccessFlow(success: State.Success): Flow<State.Success> = flow {
        // Not cancellable: setActive leads away from the sign-in, which stops collecting this flow
        withContext(NonCancellable) {
            Napier.i("Saving config", tag = tag)
            // The "sign-in" string is passed along with the config being made active.
            printerConfigRepository.setActive(success.config, "sign-in")

            Napier.i("Polling capabilities", tag = tag)
            updateInstanceCapabilitiesUseCase.execute(
                UpdateInstanceCapabilitiesUseCase.Params(instanceId = success.config.id)
            )
        }

        emit(success)
    }

    /**
     * With a known instance id, probing starts straight from its stored URL, headers and key and
     * keeps that id. An unknown id is logged and treated like a normal start, which shows the
     * splash.
     */
    fun start(repairForInstanceId: String?) {
        if (repairForInstanceId != null) {
            val config = printerConfigRepository.get(repairForInstanceId)
            if (config != null) {
                Napier.i("Starting in repair mode for $repairForInstanceId", tag = tag)
                moveToState(
                    State.Probe(
                        urlString = config.webUrl.toString(),
                        type = config.type,
                        headers = config.extraHeaders,
                        apiKey = config.apiKey,
                        reusedInstanceId = repairForInstanceId,
                    )
                )
            } else {
                val message = "Started in repair mode for $repairForInstanceId but instance was not found!"
                Napier.e(message, IllegalStateException(message), tag)
                moveToState(
                    State.Splash(
                        until = splashUntil
                    )
                )
            }
        } else {
            moveToState(
                State.Splash(
                    until = splashUntil
                )
            )
        }
    }

    /**
     * Works outside the state machine. The match is on webUrl: if a stored config has the same
     * URL, all its fields are kept except the API key, which is taken from the given config.
     * lastUsed is always set to the current time in epoch milliseconds.
     */
    fun activate(config: PrinterConfigurationV3) {
        // Prefer the stored instance with the same URL, taking over the given API key
        val merged = printerConfigRepository.getAll()
            .firstOrNull { it.webUrl == config.webUrl }
            ?.let { existing ->
                existing.copy(
                    apiKey = config.apiKey,
                )
            } ?: config

        printerConfigRepository.setActive(
            merged.copy(lastUsed = Clock.System.now().toEpochMilliseconds()),
            "sign-in"
        )
    }

    /**
     * Takes effect at once; discovery sees the change through allInstanceInformationFlow.
     */
    fun delete(configId: String) {
        printerConfigRepository.remove(configId)
    }

    /**
     * The URL, and for a Probe also the API key and every header value, are registered with the
     * mask before the state holding them is logged and stored. Header names are not registered.
     */
    fun moveToState(state: State) {
        sensitiveDataMask.registerWebUrl(state.urlString?.toUrlOrNull())

        if (state is State.Probe) {
            state.apiKey?.let {
                sensitiveDataMask.registerApiKey(it)
            }

            state.headers?.entries?.forEach { (_, v) ->
                sensitiveDataMask.registerApiKey(v, "header_value")
            }
        }

        Napier.i("Moving to state: $state", tag = tag)
        // Example: (3, Probe(x)) followed by Probe(x) stores (4, Probe(x)), a new value, so the
        // probe runs again.
        mutableState.update { (i, _) -> i + 1 to state }
    }

}
