package de.norlevo.baseui.compose.framework.components

/**
 * Where an image comes from: a URL, or a file on a printer.
 */
sealed class ImageSource {
    data class Url(val url: String?) : ImageSource()
    data class Path(val instanceId: String, val path: String?) : ImageSource()
}
