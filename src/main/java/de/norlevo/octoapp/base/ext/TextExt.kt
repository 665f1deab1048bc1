package de.norlevo.octoapp.base.ext

import de.norlevo.octoapp.sharedcommon.utils.parseHtml

/**
 * This text read as HTML.
 */
fun CharSequence.toHtml(): CharSequence = toString().parseHtml()
