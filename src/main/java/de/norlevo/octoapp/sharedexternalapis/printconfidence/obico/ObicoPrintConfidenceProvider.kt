/*
 * Turns a caller-supplied failure probability into a stream of PrintConfidence values of origin
 * Obico. create binds the provider and the error filter into a Checker. Its checkPrintQuality flow
 * calls the provider, maps the result to a confidence, a level and a localised description, emits
 * it and waits 30 seconds. It repeats until it is cancelled or hits an error the filter rejects.
 */
package de.norlevo.octoapp.sharedexternalapis.printconfidence.obico

import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.octoapp.sharedexternalapis.printconfidence.PrintConfidence
import io.github.aakira.napier.Napier
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds

/**
 * Polls Obico's failure prediction through the printer's Obico connection.
 */
class ObicoPrintConfidenceProvider {

    private val tag = "ObicoPrintConfidence"

    /**
     * [provider] gives the normalised failure probability (0 fine, 1 failing), or null while
     * there is none. An exception for which [errorCheck] is true is logged and polling goes on;
     * any other ends the flow.
     */
    fun create(provider: suspend () -> Float?, errorCheck: (Throwable) -> Boolean) = Checker(provider, errorCheck)

    inner class Checker(private val provider: suspend () -> Float?, private val errorCheck: (Throwable) -> Boolean) {
        fun checkPrintQuality(): Flow<PrintConfidence?> = flow {
            while (true) {
                val failure = try {
                    provider()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (!errorCheck(e)) throw e
                    Napier.w(tag = tag, message = "Print prediction failed: ${e.message}")
                    // An accepted error is emitted just like "no prediction": null confidence,
                    // Unknown level, no description.
                    null
                }
                // Inverts the failure probability after clamping it: 0.2 becomes 0.8, and 1.5
                // becomes 0.
                val confidence = failure?.let { 1f - it.coerceIn(0f, 1f) }
                val level = when {
                    confidence == null -> PrintConfidence.Level.Unknown
                    // Example: 0.8 is High, 0.5 is Medium, 0.2 is Low. Exactly 0.66 counts as High
                    // and exactly 0.33 as Medium.
                    confidence >= 0.66f -> PrintConfidence.Level.High
                    confidence >= 0.33f -> PrintConfidence.Level.Medium
                    else -> PrintConfidence.Level.Low
                }
                emit(
                    PrintConfidence(
                        confidence = confidence,
                        description = when (level) {
                            PrintConfidence.Level.High -> getString("print_confidence___looking_good")
                            PrintConfidence.Level.Medium -> getString("print_confidence___fair")
                            PrintConfidence.Level.Low -> getString("print_confidence___looking_bad")
                            PrintConfidence.Level.Unknown -> null
                        },
                        origin = PrintConfidence.Origin.Obico,
                        level = level,
                    )
                )
                // The wait comes after the emit, so the first value arrives as soon as collection
                // starts.
                delay(30.seconds)
            }
        }
    }
}
