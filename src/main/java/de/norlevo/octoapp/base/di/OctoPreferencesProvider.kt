/*
 * Looks up OctoPreferences in Koin each time it is invoked and keeps no cached value in this
 * class.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class OctoPreferencesProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.OctoPreferences> {
    override fun invoke(): de.norlevo.octoapp.base.OctoPreferences {
        // The component's scope is preferred, and the root scope serves as the fallback.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // The qualifier may be null, and the parameters factory may be absent.
        return scope.get(
            de.norlevo.octoapp.base.OctoPreferences::class, qualifier, parameters
        )
    }
}
