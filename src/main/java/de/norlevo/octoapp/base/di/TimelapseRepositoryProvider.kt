/*
 * Returns TimelapseRepository from Koin on each invoke, picking the scope at call time from the
 * component.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class TimelapseRepositoryProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.repository.TimelapseRepository> {
    override fun invoke(): de.norlevo.octoapp.base.data.repository.TimelapseRepository {
        // Non-scoped components fall through to the root scope of their Koin instance.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // The parameters factory is passed on as is, and the provider never calls it itself.
        return scope.get(
            de.norlevo.octoapp.base.data.repository.TimelapseRepository::class, qualifier, parameters
        )
    }
}
