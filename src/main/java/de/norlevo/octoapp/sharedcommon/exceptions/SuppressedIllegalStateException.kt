/*
 * An IllegalStateException marked SuppressedException, so it counts as expected.
 */
package de.norlevo.octoapp.sharedcommon.exceptions

open class SuppressedIllegalStateException(message: String? = null) : IllegalStateException(message), SuppressedException
