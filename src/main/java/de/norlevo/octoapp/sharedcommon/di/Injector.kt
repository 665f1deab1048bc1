/*
 * Holds one component. get throws until setComponent has been called, while getOrNull returns null
 * instead.
 */
package de.norlevo.octoapp.sharedcommon.di

abstract class Injector<T : BaseComponent> {

    private var instance: T? = null

    fun setComponent(t: T) {
        instance = t
    }

    fun get(): T = instance ?: throw IllegalArgumentException("Injector is not initialized, use init() first")

    fun getOrNull(): T? = instance
}
