/*
 * Acts as a zero-argument function that resolves FileListRepository from Koin each time it is
 * called.
 */
package de.norlevo.octoapp.base.di

import org.koin.core.parameter.ParametersHolder

class FileListRepositoryProvider(
    private val component: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<de.norlevo.octoapp.base.data.repository.FileListRepository> {
    override fun invoke(): de.norlevo.octoapp.base.data.repository.FileListRepository {
        // A KoinScopeComponent contributes its own scope, and plain components fall back to the
        // root scope.
        val scope = (component as? org.koin.core.component.KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // The parameters lambda is handed to Koin as is, so it only runs if the definition asks
        // for parameters.
        return scope.get(
            de.norlevo.octoapp.base.data.repository.FileListRepository::class, qualifier, parameters
        )
    }
}
