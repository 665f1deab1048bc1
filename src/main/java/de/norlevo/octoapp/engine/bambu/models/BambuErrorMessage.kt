/*
 * Carries printer error entries as a Message, tagged with a printer model that defaults to
 * Unknown. Each entry is either a plain print error or an HMS error, has an optional timestamp,
 * and renders its numeric code as a hex string through formatCode.
 */
package de.norlevo.octoapp.engine.bambu.models

import de.norlevo.octoapp.engine.models.event.Message
import java.util.Locale
import kotlin.time.Instant

data class BambuErrorMessage(
    val entries: List<Entry>,
    val printerModel: BambuPrinterModel = BambuPrinterModel.Unknown,
) : Message {
    /**
     * Sealed, so a `when` over entries can match PrintError and HmsError exhaustively.
     */
    sealed class Entry {
        abstract val timestamp: Instant?

        data class PrintError(
            val code: Long,
            override val timestamp: Instant? = null,
        ) : Entry() {
            // Code as unsigned 32-bit hex, upper case, padded to 8 digits
            override fun formatCode(): String = code.toUInt().toString(16).uppercase(Locale.ROOT).padStart(8, '0')
        }

        data class HmsError(
            val attr: Long,
            val code: Long,
            override val timestamp: Instant? = null,
        ) : Entry() {
            // Formats attr and code as XXXX-XXXX-XXXX-XXXX in upper case hex
            override fun formatCode(): String {
                val attrStr = attr.toString(16).padStart(8, '0')
                val codeStr = code.toString(16).padStart(8, '0')
                // Example: attr 0x3000100 pads to 03000100 and code 0x10001 pads to 00010001,
                // giving 0300-0100-0001-0001.
                return "${attrStr.substring(0, 4)}-${attrStr.substring(4, 8)}-${codeStr.substring(0, 4)}-${codeStr.substring(4, 8)}".uppercase(Locale.ROOT)
            }
        }

        /**
         * Each subtype returns a display string built only from its own numeric fields.
         */
        abstract fun formatCode(): String
    }
}
