/*
 * Acts as a deferred Koin lookup for SerialCommunicationLogsRepository, resolved in the
 * component's scope or the root scope on each invoke.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class SerialCommunicationLogsRepositoryProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.repository.SerialCommunicationLogsRepository> {
    override fun invoke(): de.norlevo.octoapp.base.data.repository.SerialCommunicationLogsRepository {
        // The safe cast lets plain KoinComponent instances work by falling back to the root scope.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // The qualifier selects between definitions of the same type, and a null qualifier selects
        // the unqualified definition.
        return scope.get(
            de.norlevo.octoapp.base.data.repository.SerialCommunicationLogsRepository::class, qualifier, parameters
        )
    }
}
