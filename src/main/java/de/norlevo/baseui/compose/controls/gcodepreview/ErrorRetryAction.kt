/*
 * Exposes the scope's retry handler as a plain function reference.
 */
package de.norlevo.baseui.compose.controls.gcodepreview

internal fun errorRetryAction(scope: GcodePreviewScope) = scope::onRetry
