/*
 * Three theme choices, with AUTO offered beside the fixed LIGHT and DARK settings.
 */
package de.norlevo.octoapp.base.data.models

enum class AppTheme {
    AUTO, LIGHT, DARK
}
