/*
 * Looks up a string resource by its name at runtime instead of its generated id, then formats it
 * with args.
 */
package de.norlevo.octoapp.sharedcommon.utils

import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector

/**
 * The string resource named [name], formatted with [args].
 */
fun getString(name: String, vararg args: Any?): String {
    val context = SharedCommonInjector.get().platform.context
    val id = context.resources.getIdentifier(name, "string", context.packageName)
    // getIdentifier returns 0 for an unknown name; require then throws IllegalArgumentException.
    require(id != 0) { "No string resource named $name" }
    return context.getString(id, *args)
}
