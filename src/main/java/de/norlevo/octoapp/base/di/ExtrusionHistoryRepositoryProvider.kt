/*
 * Fetches ExtrusionHistoryRepository from Koin on every invoke and keeps no reference itself, so
 * any reuse of an instance is up to the Koin definition.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class ExtrusionHistoryRepositoryProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.repository.ExtrusionHistoryRepository> {
    override fun invoke(): de.norlevo.octoapp.base.data.repository.ExtrusionHistoryRepository {
        // The scope comes from the component when it owns one, otherwise from the root scope.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // Koin throws here when no matching definition exists.
        return scope.get(
            de.norlevo.octoapp.base.data.repository.ExtrusionHistoryRepository::class, qualifier, parameters
        )
    }
}
