package de.norlevo.octoapp.sharedcommon.http

/**
 * How the app reaches the printer: directly, or through a remote access service.
 */
enum class ConnectionType {
    Default, DefaultCloud, Ngrok, Obico, OctoEverywhere, Tailscale
}
