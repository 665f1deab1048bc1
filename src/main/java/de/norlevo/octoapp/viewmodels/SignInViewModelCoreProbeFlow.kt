package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase
import de.norlevo.octoapp.sharedcommon.http.framework.toUrlOrNull
import io.github.aakira.napier.Napier
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs one sign-in probe. It first applies an optional pre-configuration link, then tests the
 * network stack and waits for the rest of the minimum duration. A test that took longer than that
 * gives a negative remainder, so the delay returns at once. Ready findings become Success,
 * InvalidApiKey or a keyless Centauri2 become AccessRequest, and anything else re-emits Probe with
 * the finding. A reused instance id is kept, otherwise a random UUID is generated.
 */
private suspend fun FlowCollector<SignInViewModelCore.State>.probeFlowBody(
    state: SignInViewModelCore.State.Probe,
    core: SignInViewModelCore,
) {
    // Emitting the incoming state first lets collectors show the probe before any network work
    // starts.
    emit(state)

    // Remember the start so a minimum delay can be ensured later
    val startTime = Clock.System.now()
    // Local copies so the pre-configuration can replace them.
    var url = state.urlString
    var id = state.reusedInstanceId
    var apiKey = state.apiKey
    var headers = state.headers
    var type = state.type

    // Fetch pre-configuration
    if (url.toUrlOrNull()?.host == "link.sign-in.example") {
        // A failed pre-configuration fetch is only logged. The probe then continues with the
        // values from the incoming state.
        try {
            val config = core.fetchPreConfiguration(url)
            url = config.webUrl.toString()
            id = config.id
            apiKey = config.apiKey
            headers = config.extraHeaders
            type = config.type
        } catch (e: Exception) {
            Napier.e("Failed pre-configuration", e, core.tag)
        }
    }

    // Run the network stack test (handle an unexpected error as well)
    val findings = try {
        // Null headers and a null API key are passed to the test as empty values.
        core.testPrinterNetworkStackUseCase.execute(
            TestPrinterNetworkStackUseCase.Target(
                url = url,
                headers = headers.orEmpty(),
                apiKey = apiKey.orEmpty(),
                type = type,
            )
        )
    } catch (e: Exception) {
        // Converting an exception into a finding keeps the minimum delay running. The result then
        // reaches the fallback branch and is re-emitted with the Probe state instead of ending the
        // flow.
        TestPrinterNetworkStackUseCase.Finding.UnexpectedIssue(
            null,
            e,
            "Probe",
        )
    }

    // Ensure a minimum delay
    delay(SignInViewModelCore.mainProcessDuration - (Clock.System.now() - startTime))

    // Success? Emit success and we are done
    when (findings) {
        // Handle all "ready" states by constructing a final configuration and emitting a success
        is TestPrinterNetworkStackUseCase.Finding.CentauriReady -> emit(
            SignInViewModelCore.State.Success(
                configuration = PrinterConfigurationV3(
                    type = BackendType.Centauri,
                    id = id ?: UUID.randomUUID().toString(),
                    webUrl = findings.webUrl.url,
                    apiKey = "",
                    extraHeaders = findings.webUrl.headers,
                )
            ),
        )

        is TestPrinterNetworkStackUseCase.Finding.Centauri2Ready -> {
            // If we have a non-blank key, take that, otherwise use the key from the finding
            apiKey = apiKey?.takeIf { it.isNotBlank() } ?: findings.apiKey
            // If both the state's key and the finding's key are blank, the flow requests access
            // instead of saving an empty key.
            if (apiKey.isBlank()) {
                // We don't have a key, need to request one!
                core.moveToState(
                    SignInViewModelCore.State.AccessRequest(
                        webUrl = findings.webUrl,
                        reusedInstanceId = id,
                        type = BackendType.Centauri2,
                    )
                )
            } else {
                // All good :)
                core.moveToState(
                    SignInViewModelCore.State.Success(
                        configuration = PrinterConfigurationV3(
                            type = BackendType.Centauri2,
                            id = id ?: UUID.randomUUID().toString(),
                            webUrl = findings.webUrl.url,
                            apiKey = apiKey,
                            extraHeaders = findings.webUrl.headers,
                        )
                    )
                )
            }
        }

        is TestPrinterNetworkStackUseCase.Finding.OctoPrintReady -> {
            core.moveToState(
                SignInViewModelCore.State.Success(
                    configuration = PrinterConfigurationV3(
                        id = id ?: UUID.randomUUID().toString(),
                        type = BackendType.OctoPrint,
                        webUrl = findings.webUrl.url,
                        apiKey = findings.apiKey,
                        extraHeaders = findings.webUrl.headers,
                    )
                )
            )
        }

        is TestPrinterNetworkStackUseCase.Finding.MoonrakerReady -> emit(
            SignInViewModelCore.State.Success(
                configuration = PrinterConfigurationV3(
                    id = id ?: UUID.randomUUID().toString(),
                    type = BackendType.Moonraker,
                    webUrl = findings.webUrl.url,
                    apiKey = findings.apiKey.orEmpty(),
                    extraHeaders = findings.webUrl.headers,
                )
            ),
        )

        is TestPrinterNetworkStackUseCase.Finding.BambuReady -> emit(
            SignInViewModelCore.State.Success(
                configuration = PrinterConfigurationV3(
                    id = id ?: UUID.randomUUID().toString(),
                    type = BackendType.Bambu,
                    webUrl = findings.webUrl.url,
                    apiKey = findings.apiKey,
                    extraHeaders = findings.webUrl.headers,
                )
            ),
        )

        // There is an issue we can fix, move to access request state!
        is TestPrinterNetworkStackUseCase.Finding.InvalidApiKey -> {
            core.moveToState(
                SignInViewModelCore.State.AccessRequest(
                    webUrl = findings.webUrl,
                    reusedInstanceId = id,
                    null,
                    type = findings.type,
                    serialNumber = findings.serialNumber,
                )
            )
        }

        else -> emit(SignInViewModelCore.State.Probe(url, state.type, headers, apiKey, id, findings))
    }
}
