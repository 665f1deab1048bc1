/*
 * Pairs the current message with the trigger into a single Pair value.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.viewmodels.GcodePreviewControlsViewModelCore.Trigger

internal fun currentMessageWithTrigger(
    current: Message.Current,
    trigger: Trigger,
) = current to trigger
