package de.norlevo.octoapp.base.di

/**
 * Holds the app's [BaseComponent], set once at start.
 */
object BaseInjector {
    private var component: BaseComponent? = null

    fun setComponent(component: BaseComponent) {
        this.component = component
    }

    fun get(): BaseComponent = component ?: throw IllegalStateException("BaseInjector is not initialized, use setComponent() first")
}
