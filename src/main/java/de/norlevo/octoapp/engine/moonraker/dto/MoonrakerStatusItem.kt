/*
 * Contract for status parts that fill their missing fields from an earlier item.
 */
package de.norlevo.octoapp.engine.moonraker.dto

sealed interface MoonrakerStatusItem {

    fun backFillWithPrevious(previous: MoonrakerStatusItem): MoonrakerStatusItem
}
