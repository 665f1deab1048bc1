package de.norlevo.baseui

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.navigation.NavController
import java.lang.ref.WeakReference

/**
 * Base of the app's activities: shows dialogs asked for by screens, sets the status bar style and
 * tells which destination may be left by the automatic navigation.
 */
abstract class OctoActivity : AppCompatActivity() {

    /**
     * The nav controller of the activity's main nav host.
     */
    protected abstract val navController: NavController

    /**
     * The destination from which automatic navigation (driven by the printer state) was allowed
     * although that destination normally holds the user, or null.
     */
    protected var allowAutomaticNavigationFrom: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = WeakReference(this)
    }

    fun enforceAllowAutomaticNavigationFromCurrentDestination() {
        allowAutomaticNavigationFrom = navController.currentDestination?.id
    }

    fun setLightStatusBar(light: Boolean) {
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = light
    }

    fun showDialog(message: Message.DialogMessage) {
        AlertDialog.Builder(this)
            .setTitle(message.title(this))
            .setMessage(message.text(this))
            .setPositiveButton(message.positiveButton(this)) { _, _ -> message.onPositiveButtonClicked() }
            .show()
    }

    companion object {
        /**
         * The last created activity, used to open links from places without a context.
         */
        internal var current = WeakReference<OctoActivity>(null)
    }

    sealed class Message {
        data class DialogMessage(
            val text: Context.() -> CharSequence,
            val title: Context.() -> CharSequence? = { null },
            val positiveButton: Context.() -> CharSequence = { getString(android.R.string.ok) },
            val onPositiveButtonClicked: () -> Unit = {},
        ) : Message()
    }
}
