package de.norlevo.octoapp.sharedcommon.utils

import androidx.core.text.HtmlCompat

/**
 * The HTML in this string as styled text (bold, links, line breaks).
 */
fun String.parseHtml(): CharSequence = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT).trimEnd()
