package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.job.ProgressInformation
import kotlin.math.roundToLong

/**
 * Progress in percent by the methods of the context (the first that gives a value, or their
 * average), the time left averaged over the context's ETA methods, and the layers Klipper reports.
 * Without an active job every value is null.
 */
fun MoonrakerProgressInformationMapperInput.map(): ProgressInformation {
    val printDuration = printStats?.printDuration
    val filePosition = virtualSdCard?.filePosition

    // File progress relative to the G-code part of the file, skipping the header and thumbnails
    val fileRelative = run {
        val start = activeFile?.gcodeStartByte ?: return@run null
        val end = activeFile.gcodeEndByte ?: return@run null
        val position = filePosition ?: return@run null
        if (end <= start) null else ((position - start) / (end - start)).coerceIn(0.0, 1.0).toFloat()
    } ?: virtualSdCard?.progress?.toFloat()
    val fileAbsolute = virtualSdCard?.progress?.toFloat() ?: displayStatus?.progress
    val slicer = activeFile?.estimatedTime?.takeIf { it > 0 }?.let { estimated -> printDuration?.let { (it / estimated).coerceIn(0f, 1f) } }
    val filament = activeFile?.filamentTotal?.takeIf { it > 0 }?.let { total -> printStats?.filamentUsed?.let { (it / total).coerceIn(0f, 1f) } }

    val byMethod = context.progressMethods.map {
        when (it) {
            ProgressCalcMethod.FileRelative -> fileRelative
            ProgressCalcMethod.FileAbsolute -> fileAbsolute
            ProgressCalcMethod.Slicer -> slicer
            ProgressCalcMethod.Filament -> filament
        }
    }
    val progress = if (context.averageProgressMethods) {
        byMethod.filterNotNull().takeIf { it.isNotEmpty() }?.average()?.toFloat()
    } else {
        byMethod.firstOrNull { it != null }
    }

    // Time left from the elapsed print time and a progress, or from the slicer's estimate
    fun left(fraction: Float?) = fraction?.takeIf { it > 0 }?.let { f -> printDuration?.let { it / f - it } }
    val timeLeft = context.etaTimeMethods.mapNotNull {
        when (it) {
            TimeCalcMethod.File -> left(fileRelative)
            TimeCalcMethod.Filament -> left(filament)
            TimeCalcMethod.Slicer -> activeFile?.estimatedTime?.let { estimated -> printDuration?.let { (estimated - it).coerceAtLeast(0f) } }
        }
    }.takeIf { it.isNotEmpty() }?.average()

    context.progressMapCounter++
    return ProgressInformation(
        completion = progress?.times(100),
        filepos = filePosition?.let { ProgressInformation.FilePos.Bytes(it.toLong()) },
        printTime = printDuration?.roundToLong(),
        printTimeLeft = timeLeft?.roundToLong(),
        currentLayer = printStats?.info?.currentLayer,
        totalLayer = printStats?.info?.totalLayer,
    )
}
