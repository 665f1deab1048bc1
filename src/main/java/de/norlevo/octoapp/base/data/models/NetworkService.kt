package de.norlevo.octoapp.base.data.models

/**
 * A printer found on the local network. [detailLabel] is the host it answered from, [url] the
 * address to use, [webUrl] the one to show; when several discoveries find the same host the one
 * with the higher [originQuality] is kept. [printerDevice] is true when the printer itself
 * answered rather than a host software in front of it.
 */
data class NetworkService(
    val label: String,
    val detailLabel: String,
    val url: String,
    val webUrl: String,
    val originQuality: Int,
    val origin: Origin,
    val type: BackendType,
    val printerDevice: Boolean,
    val upnpId: String? = null,
) {
    enum class Origin {
        Upnp, DnsSd
    }
}
