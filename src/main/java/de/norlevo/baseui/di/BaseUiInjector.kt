package de.norlevo.baseui.di

/**
 * Holds the app's [BaseUiComponent], set once at start.
 */
object BaseUiInjector {
    private var component: BaseUiComponent? = null

    fun setComponent(component: BaseUiComponent) {
        this.component = component
    }

    fun get(): BaseUiComponent = component ?: throw IllegalStateException("BaseUiInjector is not initialized, use setComponent() first")
}
