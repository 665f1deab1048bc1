package de.norlevo.octoapp.menu.main.octoprint

import de.norlevo.octoapp.sharedcommon.utils.getString

/**
 * The error for a timelapse value: a number is needed, not negative, and not zero unless
 * [allowZero].
 */
internal fun validateInput(input: Float?, allowZero: Boolean = true) =
    if (input == null || input < 0 || (!allowZero && input == 0f)) getString("error_please_enter_a_value") else null
