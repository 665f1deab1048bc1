/*
 * Draws the quick-access widget, whose list is filled by QuickAccessAppWidgetService for the
 * active printer. Taps come back to onReceive as one template broadcast, filled in per row with
 * the item id. onReceive looks the pinned item up again and runs its onClicked in doAsync.
 */
package de.norlevo.octoapp.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.findPinnedMenuItems

/**
 * The home-screen widget of the menu items pinned to it, for the active printer: its rows come from
 * [QuickAccessAppWidgetService], a tap runs the item as its menu would. Without pins it says how
 * to pin them.
 */
class QuickAccessAppWidget : AppWidgetProvider() {

    private val tag = "QuickAccessAppWidget"

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) = doAsync(tag) {
        val printer = SharedBaseInjector.get().printerConfigRepository.getActiveInstanceSnapshot()
        val items = printer?.let { findPinnedMenuItems(MenuId.Widget, it.id) }.orEmpty()
        // With no active printer or no pins, the empty layout is shown and no list adapter is set.
        if (printer == null || items.isEmpty()) {
            return@doAsync context.showWidgets(appWidgetIds, RemoteViews(context.packageName, R.layout.app_widget_quick_access_empty))
        }

        val rows = Intent(context, QuickAccessAppWidgetService::class.java).putExtra(EXTRA_INSTANCE_ID, printer.id)
        // The launcher keeps one list per distinct intent, extras aside
        rows.data = Uri.parse(rows.toUri(Intent.URI_INTENT_SCHEME))
        context.showWidgets(appWidgetIds, RemoteViews(context.packageName, R.layout.app_widget_quick_access).apply {
            setRemoteAdapter(R.id.list, rows)
            // Mutable, since each row's fill-in intent adds the item id to this template.
            setPendingIntentTemplate(R.id.list, context.widgetIntent(QuickAccessAppWidget::class.java, ACTION_CLICK, printer.id, PendingIntent.FLAG_MUTABLE))
            setTextViewText(R.id.footer, printer.label)
        })
        // Makes the launcher ask the service's factory for its rows again, so pins changed since
        // the last update show.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_CLICK) return super.onReceive(context, intent)
        val instanceId = requireNotNull(intent.getStringExtra(EXTRA_INSTANCE_ID))
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
        doAsync(tag) {
            // first throws when the item is no longer pinned; doAsync logs it and the tap does
            // nothing.
            findPinnedMenuItems(MenuId.Widget, instanceId).first { it.itemId == itemId }.onClicked(null)
        }
    }

    internal companion object {
        const val ACTION_CLICK = "de.norlevo.octoapp.widgets.QUICK_ACCESS_CLICK"
        const val EXTRA_ITEM_ID = "itemId"
    }
}
