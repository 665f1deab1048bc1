package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.octoprint.dto.plugins.spaghettidetective.ObicoCamFrame

interface ObicoApi {
    suspend fun getPrintPrediction(): PrintPrediction

    /**
     * The latest frame Obico holds of webcam [camIndex], asked through the Obico tunnel: the URL of
     * its JPEG, null while Obico is not watching the printer.
     */
    suspend fun getObicoCamFrame(camIndex: Int): ObicoCamFrame

    /**
     * Obico's failure prediction for the running print, normalized to 0 (fine) to 1 (failing).
     */
    data class PrintPrediction(val normalized: Float)
}
