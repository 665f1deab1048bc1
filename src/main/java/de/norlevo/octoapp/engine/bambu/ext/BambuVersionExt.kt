/*
 * Works out which printer model a version report describes. With no module list it warns and
 * returns Unknown. Otherwise it tries product names across all modules, then the hardware version
 * and project of the first AP0 module. If nothing matches, it warns and returns Unknown.
 */
package de.norlevo.octoapp.engine.bambu.ext

import de.norlevo.octoapp.engine.bambu.dto.BambuVersion
import de.norlevo.octoapp.engine.bambu.models.BambuPrinterModel
import io.github.aakira.napier.Napier

fun BambuVersion.getPrinterType(): BambuPrinterModel {
    // The hardware version alone does not identify a printer, so product names are checked first
    // and project names are combined with the hardware version as a fallback.
    val module = this.module ?: run {
        Napier.w("Did not get module value: ${this.module}", tag = "BambuVersion")
        return BambuPrinterModel.Unknown
    }
    // Only the first module whose hwVer starts with AP0 counts. If there is none, both strings are
    // empty, so only the product-name checks below can match.
    module.firstOrNull { it.hwVer?.startsWith("AP0") == true }.let { apHWVer ->
        val hardwareVersion = apHWVer?.hwVer ?: ""
        val project = apHWVer?.projectName ?: ""

        // Names must match in full, ignoring case. Each check scans every module, so the earliest
        // check that finds its name wins: modules naming both A1 and P1S give A1.
        if (module.any { it.productName.equals("Bambu Lab A1", ignoreCase = true) }) {
            return BambuPrinterModel.A1
        }
        if (module.any { it.productName.equals("Bambu Lab A1 Mini", ignoreCase = true) }) {
            return BambuPrinterModel.A1Mini
        }
        if (module.any { it.productName.equals("Bambu Lab X1C", ignoreCase = true) }) {
            return BambuPrinterModel.X1C
        }
        if (module.any { it.productName.equals("Bambu Lab X1E", ignoreCase = true) }) {
            return BambuPrinterModel.X1E
        }
        if (module.any { it.productName.equals("Bambu Lab P1S", ignoreCase = true) }) {
            return BambuPrinterModel.P1S
        }
        if (module.any { it.productName.equals("Bambu Lab P2S", ignoreCase = true) }) {
            return BambuPrinterModel.P2S
        }
        if (module.any { it.productName.equals("Bambu Lab P1P", ignoreCase = true) }) {
            return BambuPrinterModel.P1P
        }
        if (module.any { it.productName.equals("Bambu Lab H2D", ignoreCase = true) }) {
            return BambuPrinterModel.H2D
        }
        if (module.any { it.productName.equals("Bambu Lab H2C", ignoreCase = true) }) {
            return BambuPrinterModel.H2C
        }
        if (module.any { it.productName.equals("Bambu Lab H2S", ignoreCase = true) }) {
            return BambuPrinterModel.H2S
        }

        if (hardwareVersion == "AP02") {
            return BambuPrinterModel.X1E
        }

        // N1 means A1Mini for any hardware version, even an empty one.
        if (project == "N1") {
            return BambuPrinterModel.A1Mini
        }

        if (hardwareVersion == "AP04" && project == "C11") {
            return BambuPrinterModel.P1P
        }

        if (hardwareVersion == "AP04" && project == "C12") {
            return BambuPrinterModel.P1S
        }

        if (hardwareVersion == "AP05" && project == "N2S") {
            return BambuPrinterModel.A1
        }

        // AP05 with a null or empty project name gives X1C; AP05 with N2S was already handled
        // above.
        if (hardwareVersion == "AP05" && project == "") {
            return BambuPrinterModel.X1C
        }

        // Reached, for example, by AP04 with a project other than C11 or C12.
        Napier.w("Unable to detect printer model: $module", tag = "BambuVersion")
        return BambuPrinterModel.Unknown
    }
}
