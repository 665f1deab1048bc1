/*
 * Supplies a CachedDns on demand by resolving it from Koin each time invoke runs; nothing is held
 * between calls.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class CachedDnsProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.network.CachedDns> {
    override fun invoke(): de.norlevo.octoapp.base.network.CachedDns {
        // A scoped component's own scope wins, and any other component falls back to the root
        // scope.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(
            de.norlevo.octoapp.base.network.CachedDns::class, qualifier, parameters
        )
    }
}
