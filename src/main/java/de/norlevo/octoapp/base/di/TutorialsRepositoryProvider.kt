/*
 * Looks up TutorialsRepository in Koin each time the function runs, using the component's own
 * scope when it has one.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class TutorialsRepositoryProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.repository.TutorialsRepository> {
    override fun invoke(): de.norlevo.octoapp.base.data.repository.TutorialsRepository {
        // Without a component scope, the lookup falls back to the root scope.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // Whether an instance is shared across calls depends on the Koin definition, and a missing
        // definition makes Koin throw.
        return scope.get(
            de.norlevo.octoapp.base.data.repository.TutorialsRepository::class, qualifier, parameters
        )
    }
}
