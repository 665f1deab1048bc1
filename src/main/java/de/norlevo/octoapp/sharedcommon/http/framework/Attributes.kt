package de.norlevo.octoapp.sharedcommon.http.framework

import io.ktor.util.AttributeKey

/**
 * Set on a request whose response may take longer than the request timeout to start (e.g. a
 * large upload): DefaultHttpClient then only applies the socket timeout.
 */
val disabledConnectionEstiablishedTimeout = AttributeKey<Boolean>("disabledConnectionEstablishedTimeout")
