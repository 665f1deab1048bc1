/*
 * One announcement entry with text, optional learn-more text and link, a hide flag and two display
 * styles that are off by default.
 */
package de.norlevo.octoapp.viewmodels

data class Announcement(
    val id: String,
    val text: String,
    val learnMoreText: String?,
    val learnMoreLink: String?,
    val canHide: Boolean,
    val redColor: Boolean = false,
    val confettiBackground: Boolean = false,
)
