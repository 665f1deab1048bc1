/*
 * Sorts candidate files by date, newest first, and files without a date sort last.
 */
package de.norlevo.octoapp.viewmodels

import kotlin.comparisons.compareValues
import kotlin.time.Instant

class CandidateDateComparator : Comparator<QuickPrintControlsViewModelCore.CandidateFile> {
    /**
     * Passing o2 before o1 reverses the natural ascending order of the instants.
     */
    override fun compare(o1: QuickPrintControlsViewModelCore.CandidateFile, o2: QuickPrintControlsViewModelCore.CandidateFile) = compareValues(
        o2.date ?: Instant.DISTANT_PAST,
        o1.date ?: Instant.DISTANT_PAST,
    )
}
