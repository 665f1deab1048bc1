/*
 * Resolves PinnedMenuItemRepository from Koin on demand, which postpones the lookup until invoke
 * rather than doing it at construction.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class PinnedMenuItemRepositoryProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.repository.PinnedMenuItemRepository> {
    override fun invoke(): de.norlevo.octoapp.base.data.repository.PinnedMenuItemRepository {
        // A cast failure, meaning a non-scoped component, selects the root scope instead.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // Whether repeated calls return the same instance depends on the Koin definition, not on
        // this provider.
        return scope.get(
            de.norlevo.octoapp.base.data.repository.PinnedMenuItemRepository::class, qualifier, parameters
        )
    }
}
