package de.norlevo.octoapp.engine.framework

import io.ktor.util.AttributeKey

object Constants {
    /**
     * Set on a request whose failure must not be taken as a sign of a broken setup (e.g. probes).
     */
    val SuppressBrokenSetup = AttributeKey<Boolean>("SuppressBrokenSetup")
}
