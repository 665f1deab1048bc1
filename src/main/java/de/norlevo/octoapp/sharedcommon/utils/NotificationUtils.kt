package de.norlevo.octoapp.sharedcommon.utils

import androidx.core.app.NotificationManagerCompat
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector

object NotificationUtils {
    /**
     * False while the user has notifications for the app turned off or not yet allowed.
     */
    fun canUseNotifications() =
        NotificationManagerCompat.from(SharedCommonInjector.get().platform.context).areNotificationsEnabled()
}
