/*
 * Exposes reloadDataUsage as a no-argument suspend function value, fetched through this getter.
 */
package de.norlevo.baseui.compose.screens.remoteaccess

val ConfigureObicoViewController.dataUsageReloader: suspend () -> Unit get() = ::reloadDataUsage
