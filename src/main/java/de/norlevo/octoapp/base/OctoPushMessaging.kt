package de.norlevo.octoapp.base

import com.google.firebase.messaging.FirebaseMessaging
import de.norlevo.octoapp.base.ext.blockingAwait
import io.github.aakira.napier.Napier

object OctoPushMessaging {
    /**
     * Null while Firebase messaging has no token to give, as without its service.
     */
    suspend fun getPushToken(): String? = try {
        FirebaseMessaging.getInstance().token.blockingAwait()
    } catch (e: Exception) {
        Napier.w(tag = "OctoPushMessaging", message = "No push token: ${e.message}")
        null
    }

    /**
     * Always null; only getPushToken has a token source here.
     */
    suspend fun getActivityStartToken(): String? = null
}
