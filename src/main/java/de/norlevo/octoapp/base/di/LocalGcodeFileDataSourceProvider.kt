/*
 * Obtains LocalGcodeFileDataSource from Koin at call time, so the instance comes from whichever
 * scope the component exposes at that moment.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class LocalGcodeFileDataSourceProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.source.LocalGcodeFileDataSource> {
    override fun invoke(): de.norlevo.octoapp.base.data.source.LocalGcodeFileDataSource {
        // When the component is not a KoinScopeComponent, the root scope of its Koin instance is
        // used.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // Koin raises an exception here if no definition matches the type and qualifier.
        return scope.get(
            de.norlevo.octoapp.base.data.source.LocalGcodeFileDataSource::class, qualifier, parameters
        )
    }
}
