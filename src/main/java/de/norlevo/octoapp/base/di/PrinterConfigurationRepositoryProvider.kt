/*
 * Wraps the Koin lookup of PrinterConfigurationRepository in a zero-argument function, resolving
 * it afresh from the current scope on each invoke.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class PrinterConfigurationRepositoryProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository> {
    override fun invoke(): de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository {
        // A scoped component supplies its own scope, and otherwise the root scope of the
        // component's Koin is taken.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // The type, the qualifier and the parameters are forwarded without change.
        return scope.get(
            de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository::class, qualifier, parameters
        )
    }
}
