/*
 * Resolves a requested view model class to one of the injected providers and asks that provider
 * for an instance.
 */
package de.norlevo.baseui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Provider

/**
 * Builds view models from the providers bound in the object graph, by class.
 */
class BaseViewModelFactory(
    private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // An exact key wins. Otherwise the first bound class that is a subtype of the requested
        // one is used, in the map's iteration order.
        val creator = creators[modelClass] ?: creators.entries.firstOrNull { modelClass.isAssignableFrom(it.key) }?.value
        ?: throw IllegalArgumentException("Unknown view model class $modelClass")
        return creator.get() as T
    }
}
