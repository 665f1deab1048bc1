/*
 * Resolves SensitiveDataMask through Koin each time it is invoked, and this provider holds no
 * instance.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class SensitiveDataMaskProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.logging.SensitiveDataMask> {
    override fun invoke(): de.norlevo.octoapp.base.logging.SensitiveDataMask {
        // A KoinScopeComponent resolves inside its own scope, and any other component falls back
        // to the root scope.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // An unmatched type or qualifier makes Koin throw.
        return scope.get(
            de.norlevo.octoapp.base.logging.SensitiveDataMask::class, qualifier, parameters
        )
    }
}
