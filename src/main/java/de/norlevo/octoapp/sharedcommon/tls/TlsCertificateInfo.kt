/*
 * Carries one certificate's descriptive fields as plain strings, with no parsing or checks.
 */
package de.norlevo.octoapp.sharedcommon.tls

data class TlsCertificateInfo(
    val subject: String,
    val issuer: String,
    val validFrom: String,
    val validTo: String,
    val serial: String,
)
