/*
 * Defers the lookup of RemoteGcodeFileDataSource to invoke time, then resolves it from the
 * component's scope or from the root scope.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class RemoteGcodeFileDataSourceProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.source.RemoteGcodeFileDataSource> {
    override fun invoke(): de.norlevo.octoapp.base.data.source.RemoteGcodeFileDataSource {
        // The scope is chosen on each call, so it follows the component's current scope.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // A null parameters lambda means the definition receives no injected parameters.
        return scope.get(
            de.norlevo.octoapp.base.data.source.RemoteGcodeFileDataSource::class, qualifier, parameters
        )
    }
}
