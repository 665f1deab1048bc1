/*
 * A user with a name, groups and permissions, all empty by default.
 */
package de.norlevo.octoapp.engine.models.login

data class User(
    val permissions: List<String> = emptyList(),
    val groups: List<String> = emptyList(),
    val name: String? = null,
)
