package de.norlevo.octoapp.menu.main.settings

import android.content.Intent
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector

object SettingsMenuHelper {
    const val ActionStartLivePrintNotification = "de.norlevo.octoapp.action.START_LIVE_PRINT_NOTIFICATION"

    /**
     * Asks the app's live print notification service to start. This build holds no such service
     * (README), so Android starts none; the menu stays as it is.
     */
    fun startLivePrintNotification(host: MenuHost) {
        val context = SharedCommonInjector.get().platform.context
        context.startService(Intent(ActionStartLivePrintNotification).setPackage(context.packageName))
    }
}
