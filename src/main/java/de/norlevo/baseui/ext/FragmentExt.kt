/*
 * Casts the fragment's activity to OctoActivity, throwing if it is detached or of another type.
 */
package de.norlevo.baseui.ext

import androidx.fragment.app.Fragment
import de.norlevo.baseui.OctoActivity

fun Fragment.requireOctoActivity() = requireActivity() as OctoActivity
