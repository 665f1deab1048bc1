/*
 * Validators for the enter-value dialog: each returns an error message for input it refuses and
 * null for input it takes, with the message read from the context's resources.
 */
package de.norlevo.baseui.common.enter_value

import android.content.Context
import de.norlevo.baseui.R
import kotlinx.parcelize.Parcelize

/**
 * Refuses an empty value.
 */
@Parcelize
class NotEmptyValidator : EnterValueFragment.ValueValidator {
    override fun validate(context: Context, input: String) = context.getString(R.string.error_please_enter_a_value).takeIf { input.isBlank() }
}

/**
 * Takes a number from [min] to [max]; an empty value only where [allowEmpty].
 */
@Parcelize
class NumberRangeValidator(private val min: Float, private val max: Float, private val allowEmpty: Boolean = false) : EnterValueFragment.ValueValidator {
    override fun validate(context: Context, input: String): String? {
        if (input.isBlank()) return if (allowEmpty) null else context.getString(R.string.error_please_enter_a_value)
        val number = input.trim().replace(",", ".").toFloatOrNull() ?: return context.getString(R.string.error_please_enter_a_number)
        // Example: min 0, max 10 and input "12,5" parse to 12.5, which is outside the range, so
        // the message names 0 and 10.
        return context.getString(R.string.error_value_out_of_range, min.format(), max.format()).takeIf { number !in min..max }
    }

    /**
     * 5.0 prints as "5" and 2.5 as "2.5".
     */
    private fun Float.format() = if (this % 1f == 0f) toInt().toString() else toString()
}
