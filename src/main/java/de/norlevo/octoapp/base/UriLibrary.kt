/*
 * Builds the app's deep-link URLs. Each getter passes a route path and its named query values to
 * build. build puts the fixed scheme and host in front of the path and appends only the non-null
 * values, as strings. The screens that open these links must undo secureEncode with secureDecode
 * on the same parameters.
 */
package de.norlevo.octoapp.base

import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.takeFrom
import kotlin.io.encoding.Base64

/**
 * The app's deep links. Their path and query are the routes of the app's screens; values that may
 * hold slashes or other reserved characters are passed through [secureDecode]'s encoding.
 */
object UriLibrary {

    private const val Base = "octoapp://app"

    /**
     * Null values are skipped rather than written as "null", so an omitted optional argument
     * leaves its parameter out entirely. Any other value is written with toString, so a Boolean
     * becomes "true" or "false".
     */
    private fun build(path: String, vararg query: Pair<String, Any?>) = URLBuilder().takeFrom("$Base$path").apply {
        query.forEach { (key, value) -> value?.let { parameters.append(key, it.toString()) } }
    }.build()

    /**
     * Uses URL-safe Base64 with the padding dropped, so the result holds only letters, digits, '-'
     * and '_' and needs no percent-encoding. For example, "a/" becomes "YS8" rather than "YS8=".
     */
    fun secureEncode(value: String) = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(value.encodeToByteArray())

    /**
     * Accepts input with or without padding, so both "YS8" and "YS8=" decode to "a/". Malformed
     * Base64 makes decode throw.
     */
    fun secureDecode(value: String) = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(value).decodeToString()

    /**
     * instanceId and folder are always present in the link, while path and label appear only when
     * given.
     */
    fun getFileManagerUri(
        instanceId: String,
        startAtPath: String? = null,
        fileName: String? = null,
        isFolder: Boolean = true,
    ): Url = build(
        "/files",
        "instanceId" to instanceId,
        "path" to startAtPath?.let(::secureEncode),
        "label" to fileName?.let(::secureEncode),
        "folder" to isFolder,
    )

    fun getFaqUri(faqId: String): Url = build("/help/faq", "id" to faqId)

    fun getHelpUri(): Url = build("/help")

    fun getConfigureRemoteAccessUri(): Url = build("/remote-access")

    fun getFixOctoPrintConnectionUri(webUrl: Url, instanceId: String): Url = build(
        "/fix-connection",
        "url" to secureEncode(webUrl.toString()),
        "instanceId" to instanceId,
    )

    fun getPurchaseUri(transferId: String? = null): Url = build("/purchase", "transferId" to transferId)

    fun getWhatsNewUri(version: String): Url = build("/whats-new", "version" to version)

    fun getImportSettingsUri(id: String, key: String, printerNames: String): Url = build(
        "/import-settings",
        "id" to id,
        "key" to key,
        "printers" to printerNames,
    )
}
