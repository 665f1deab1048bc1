/*
 * Returns GcodeHistoryRepository from Koin whenever invoked, choosing the component's scope if it
 * has one and the root scope otherwise.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class GcodeHistoryRepositoryProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.repository.GcodeHistoryRepository> {
    override fun invoke(): de.norlevo.octoapp.base.data.repository.GcodeHistoryRepository {
        // The scope is looked up anew on each call, so a closed or replaced component scope
        // affects later calls.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // A null qualifier selects the unqualified definition.
        return scope.get(
            de.norlevo.octoapp.base.data.repository.GcodeHistoryRepository::class, qualifier, parameters
        )
    }
}
