/*
 * Defers lookup of GcodeFileRepository until invoke, then asks Koin for it with the stored
 * qualifier and parameters.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class GcodeFileRepositoryProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.repository.GcodeFileRepository> {
    override fun invoke(): de.norlevo.octoapp.base.data.repository.GcodeFileRepository {
        // The safe cast yields null for non-scoped components, which triggers the root scope
        // fallback.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // An unmatched type or qualifier makes Koin throw rather than return null.
        return scope.get(
            de.norlevo.octoapp.base.data.repository.GcodeFileRepository::class, qualifier, parameters
        )
    }
}
