package de.norlevo.octoapp.menu

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.utils.urlFromStringInput
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.sharedcommon.utils.getString

/**
 * An input item editing the web URL of a printer.
 */
abstract class EditUrlMenuItem : InputMenuItem {

    private suspend fun type(instanceId: String) = SharedBaseInjector.get().printerConfigRepository.get(instanceId)?.type

    /**
     * Returns the error to show for an input that is no URL, or null.
     */
    protected fun validateUrlInput(input: String) = if (input.isBlank() || urlFromStringInput(input, null) == null) {
        getString("error_please_enter_a_value")
    } else {
        null
    }

    /**
     * Stores the URL as the printer's web URL.
     */
    protected suspend fun handleUrlInput(input: String, instanceId: String) {
        val repository = SharedBaseInjector.get().printerConfigRepository
        val url = urlFromStringInput(input, type(instanceId)) ?: return
        repository.update(instanceId) { it.copy(webUrl = url.toUrl()) }
    }
}
