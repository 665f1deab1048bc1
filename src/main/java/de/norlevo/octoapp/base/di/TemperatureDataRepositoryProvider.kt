/*
 * Resolves TemperatureDataRepository from Koin whenever invoked, so the lookup waits until first
 * use and the result is not kept by this class.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class TemperatureDataRepositoryProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.repository.TemperatureDataRepository> {
    override fun invoke(): de.norlevo.octoapp.base.data.repository.TemperatureDataRepository {
        // The component's scope is used when it is a KoinScopeComponent, and otherwise the root
        // scope is used.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // Koin throws if no definition matches the type and qualifier.
        return scope.get(
            de.norlevo.octoapp.base.data.repository.TemperatureDataRepository::class, qualifier, parameters
        )
    }
}
