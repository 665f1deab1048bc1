package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.NetworkService
import de.norlevo.octoapp.base.network.NetworkServiceDiscovery
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Looks for printers on the local network while the flow is collected. Every change emits all
 * services found so far, in the order they were first found; each discovery round reports its
 * services again, which adds nothing.
 */
class DiscoverOctoPrintUseCase(
    private val discovery: NetworkServiceDiscovery,
) : UseCase<Unit, Flow<DiscoverOctoPrintUseCase.Result>>() {

    data class Result(val discovered: List<NetworkService>)

    override suspend fun doExecute(param: Unit, logger: Logger): Flow<Result> = channelFlow {
        val found = LinkedHashSet<NetworkService>()
        send(Result(emptyList()))
        discovery.discover { service ->
            val all = synchronized(found) { if (found.add(service)) found.toList() else null }
            if (all != null) {
                logger.d("Found ${service.label} at ${service.url}")
                trySend(Result(all))
            }
        }
    }
}
