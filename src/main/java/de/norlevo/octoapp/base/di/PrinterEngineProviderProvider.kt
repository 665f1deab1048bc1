/*
 * Asks Koin for a PrinterEngineProvider whenever invoked, using the stored qualifier and the
 * optional parameters factory.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class PrinterEngineProviderProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.network.PrinterEngineProvider> {
    override fun invoke(): de.norlevo.octoapp.base.network.PrinterEngineProvider {
        // Components without a scope of their own resolve against the root scope.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // When no definition matches, Koin throws instead of returning null.
        return scope.get(
            de.norlevo.octoapp.base.network.PrinterEngineProvider::class, qualifier, parameters
        )
    }
}
