package de.norlevo.octoapp.sharedcommon.http.config

/**
 * Production logs one line per request, Verbose adds the headers, Debug also the bodies.
 */
enum class LogLevel {
    Production, Verbose, Debug
}
