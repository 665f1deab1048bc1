/*
 * Keeps the given connection in a class with no body or members.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection

class Centauri2WebcamApi(
    private val connection: Centauri2Connection
)
