package de.norlevo.octoapp.base

import com.google.firebase.messaging.FirebaseMessaging
import de.norlevo.octoapp.base.ext.blockingAwait

object OctoPushMessaging {
    suspend fun getPushToken(): String? = FirebaseMessaging.getInstance().token.blockingAwait()
    /**
     * Always null; only getPushToken has a token source here.
     */
    suspend fun getActivityStartToken(): String? = null
}
