package de.norlevo.octoapp.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.sharedcommon.ext.format
import io.github.aakira.napier.Napier
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// What the home-screen widgets share: their intents, the work they do off the main thread, how they show

internal const val EXTRA_INSTANCE_ID = "instanceId"
internal const val ACTION_REFRESH = "de.norlevo.octoapp.widgets.REFRESH"

/**
 * Runs [block] in the app's scope while the broadcast is kept alive; a failure is logged.
 */
internal fun BroadcastReceiver.doAsync(tag: String, block: suspend () -> Unit) {
    // None when the provider is called outside a broadcast, as by Robolectric's widget host
    val result: BroadcastReceiver.PendingResult? = goAsync()
    appScope.launch {
        try {
            block()
        } catch (e: Exception) {
            Napier.e(tag = tag, message = "Widget work failed", throwable = e)
        } finally {
            result?.finish()
        }
    }
}

/**
 * A broadcast of [action] to the widget [provider], about the printer [instanceId].
 */
internal fun Context.widgetIntent(provider: Class<*>, action: String, instanceId: String? = null, flags: Int = PendingIntent.FLAG_IMMUTABLE): PendingIntent =
    PendingIntent.getBroadcast(
        this,
        action.hashCode(),
        Intent(this, provider).setAction(action).putExtra(EXTRA_INSTANCE_ID, instanceId),
        flags or PendingIntent.FLAG_UPDATE_CURRENT,
    )

/**
 * Shows [views] in the widgets [ids], from the main thread.
 */
internal suspend fun Context.showWidgets(ids: IntArray, views: RemoteViews) = withContext(Dispatchers.Main) {
    AppWidgetManager.getInstance(this@showWidgets).updateAppWidget(ids, views)
}

internal fun Context.widgetIds(provider: Class<*>): IntArray = AppWidgetManager.getInstance(this).getAppWidgetIds(ComponentName(this, provider))

internal fun Context.updatedAt() = getString(R.string.app_widget___updated_at, Instant.fromEpochMilliseconds(System.currentTimeMillis()).format())
