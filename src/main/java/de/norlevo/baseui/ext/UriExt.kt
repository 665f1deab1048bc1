package de.norlevo.baseui.ext

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import de.norlevo.baseui.OctoActivity
import io.github.aakira.napier.Napier

/**
 * Opens the link from the current activity: the app's own links come back to it, others go to a
 * browser or the app that handles them.
 */
fun Uri.open() {
    val activity = OctoActivity.current.get() ?: return
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, this))
    } catch (e: ActivityNotFoundException) {
        Napier.e(tag = "Uri.open", message = "No app opens $this", throwable = e)
    }
}
