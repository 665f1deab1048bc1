/*
 * Orders pairs ascending by their Long second value; the first value is ignored.
 */
package de.norlevo.octoapp.engine.bambu.api

class Download3mfSortedByComparator<T : Any>() : Comparator<Pair<T, Long>> {
    override fun compare(o1: Pair<T, Long>, o2: Pair<T, Long>): Int =
        compareValues(o1.second, o2.second)
}
