/*
 * Resolves a KeyStoreProvider lazily from Koin each time the function is invoked; the provider
 * itself stores only the lookup inputs.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class KeyStoreProviderProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.sharedcommon.http.config.KeyStoreProvider> {
    override fun invoke(): de.norlevo.octoapp.sharedcommon.http.config.KeyStoreProvider {
        // Scoped components resolve within their own scope, and all others within the root scope.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // The type is passed as a KClass, together with the optional qualifier and parameters.
        return scope.get(
            de.norlevo.octoapp.sharedcommon.http.config.KeyStoreProvider::class, qualifier, parameters
        )
    }
}
