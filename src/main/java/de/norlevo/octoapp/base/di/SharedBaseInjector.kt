/*
 * Declares a singleton object that binds the generic Injector to SharedBaseComponent and adds no
 * members of its own.
 */
package de.norlevo.octoapp.base.di

import de.norlevo.octoapp.sharedcommon.di.Injector

object SharedBaseInjector : Injector<SharedBaseComponent>() {
}
