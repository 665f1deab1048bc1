/*
 * Resolves a hostname to addresses; DefaultHttpClient hands it to OkHttp.
 */
package de.norlevo.octoapp.sharedcommon.http.config

import java.net.InetAddress

fun interface Dns {
    fun lookup(hostname: String): List<InetAddress>
}
