/*
 * Global holder of the SharedCommonComponent, read via get() by getString.
 */
package de.norlevo.octoapp.sharedcommon.di

object SharedCommonInjector : Injector<SharedCommonComponent>()
