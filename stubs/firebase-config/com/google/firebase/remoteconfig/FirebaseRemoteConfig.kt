package com.google.firebase.remoteconfig

import com.google.firebase.Firebase
import java.util.concurrent.ConcurrentHashMap

/**
 * STAND-IN for Firebase Remote Config (`com.google.firebase:firebase-config`, which the registry
 * does not serve), compiled with the app; not the library. It holds the active values by key in
 * [values], where the Remote Config console would put them (a test's own call); a key it lacks
 * reads as the library's empty default.
 */
class FirebaseRemoteConfig private constructor() {

    /** The active values by key. */
    val values = ConcurrentHashMap<String, String>()

    fun getString(key: String): String = values[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}

val Firebase.remoteConfig: FirebaseRemoteConfig get() = FirebaseRemoteConfig.getInstance()
