package de.norlevo.octoapp.widgets

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import de.norlevo.baseui.compose.menu.drawableRes
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.findPinnedMenuItems
import kotlinx.coroutines.runBlocking

/**
 * The rows of [QuickAccessAppWidget]: the menu items pinned to the widget for the printer the
 * intent names, each tapped through the widget's template with its item id.
 */
class QuickAccessAppWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        Factory(applicationContext, requireNotNull(intent.getStringExtra(EXTRA_INSTANCE_ID)))

    private class Factory(private val context: Context, private val instanceId: String) : RemoteViewsFactory {
        private var items = emptyList<MenuItem>()

        // The launcher asks for the rows off its main thread
        override fun onDataSetChanged() {
            items = runBlocking { findPinnedMenuItems(MenuId.Widget, instanceId) }
        }

        override fun getCount() = items.size

        override fun getViewAt(position: Int) = RemoteViews(context.packageName, R.layout.app_widget_quick_access_item).apply {
            val item = items[position]
            setTextViewText(R.id.title, item.title)
            setImageViewResource(R.id.icon, item.icon.drawableRes())
            setOnClickFillInIntent(R.id.container, Intent().putExtra(QuickAccessAppWidget.EXTRA_ITEM_ID, item.itemId))
        }

        override fun getItemId(position: Int) = position.toLong()
        override fun hasStableIds() = false
        override fun getViewTypeCount() = 1
        override fun getLoadingView(): RemoteViews? = null
        override fun onCreate() = Unit
        override fun onDestroy() = Unit
    }
}
