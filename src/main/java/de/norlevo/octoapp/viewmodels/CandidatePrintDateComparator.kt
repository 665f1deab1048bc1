/*
 * Sorts candidate files by print date, most recently printed first, and files never printed sort
 * last.
 */
package de.norlevo.octoapp.viewmodels

import kotlin.comparisons.compareValues
import kotlin.time.Instant

class CandidatePrintDateComparator : Comparator<QuickPrintControlsViewModelCore.CandidateFile> {
    /**
     * Passing o2 first turns the ascending instant comparison into a descending one.
     */
    override fun compare(o1: QuickPrintControlsViewModelCore.CandidateFile, o2: QuickPrintControlsViewModelCore.CandidateFile) =
        compareValues(
            o2.printDate ?: Instant.DISTANT_PAST,
            o1.printDate ?: Instant.DISTANT_PAST,
        )
}
