/*
 * Wraps one Koin module so that components can combine modules as a list.
 */
package de.norlevo.octoapp.sharedcommon.di

import org.koin.core.module.Module

interface BaseModule {
    val koinModule: Module
}
