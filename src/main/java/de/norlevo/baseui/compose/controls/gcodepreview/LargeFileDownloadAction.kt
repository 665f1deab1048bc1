/*
 * Exposes the scope's download handler as a plain function reference.
 */
package de.norlevo.baseui.compose.controls.gcodepreview

internal fun largeFileDownloadAction(scope: GcodePreviewScope) = scope::onDownload
