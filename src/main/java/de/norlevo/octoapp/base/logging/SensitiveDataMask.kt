package de.norlevo.octoapp.base.logging

import io.ktor.http.Url

/**
 * Replaces API keys, hosts and credentials in log text with placeholders. Values are registered
 * as printers are configured; the longest is replaced first, so a key containing another is
 * masked whole.
 */
object SensitiveDataMask {

    private var sensitive = mapOf<String, String>()

    @Synchronized
    private fun register(value: String?, placeholder: String) {
        // Very short values would mask ordinary words
        if (value == null || value.length < 4) return
        sensitive = (sensitive + (value to "\${$placeholder}")).entries
            .sortedByDescending { it.key.length }
            .associate { it.key to it.value }
    }

    fun registerApiKey(apiKey: String?, placeholder: String = "api_key") = register(apiKey, placeholder)

    fun registerWebUrl(url: Url?, placeholder: String = "host") {
        url ?: return
        register(url.host, placeholder)
        register(url.user, "user")
        register(url.password, "password")
    }

    fun mask(text: String): String = sensitive.entries.fold(text) { acc, (value, placeholder) ->
        acc.replace(value, placeholder)
    }

    /**
     * Whether the messages or causes of [e] hold a registered value.
     */
    fun needsMasking(e: Throwable): Boolean = generateSequence(e) { it.cause }.take(10).any { t ->
        val text = t.toString()
        sensitive.keys.any { text.contains(it) }
    }
}
