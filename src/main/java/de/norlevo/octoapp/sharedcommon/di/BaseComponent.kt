/*
 * Builds a private Koin container for each component from its own modules plus its direct
 * dependencies' modules. KoinComponent lookups resolve from that container.
 */
package de.norlevo.octoapp.sharedcommon.di

import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.component.KoinComponent
import org.koin.dsl.koinApplication

abstract class BaseComponent(
    private val dependencies: List<BaseComponent> = listOf(),
    private val modules: List<BaseModule>
) : KoinComponent {

    private val koin: KoinApplication = koinApplication {
        // Duplicate definitions fail instead of replacing each other.
        allowOverride(false)
        modules(
            (modules + dependencies.map { it.modules }.flatMap { it }).map { it.koinModule }
        )
        createEagerInstances()
    }

    override fun getKoin(): Koin {
        return koin.koin
    }
}
