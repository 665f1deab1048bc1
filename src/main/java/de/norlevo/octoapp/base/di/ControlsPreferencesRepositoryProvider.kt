/*
 * Resolves ControlsPreferencesRepository through Koin when invoked, so the scope is picked at call
 * time, not when the provider is built.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class ControlsPreferencesRepositoryProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.repository.ControlsPreferencesRepository> {
    override fun invoke(): de.norlevo.octoapp.base.data.repository.ControlsPreferencesRepository {
        // Components that are not KoinScopeComponent use the root scope of their Koin instance.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // The qualifier and the parameters factory pass through unchanged, and either may be null.
        return scope.get(
            de.norlevo.octoapp.base.data.repository.ControlsPreferencesRepository::class, qualifier, parameters
        )
    }
}
