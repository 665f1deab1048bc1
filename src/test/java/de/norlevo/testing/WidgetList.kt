package de.norlevo.testing

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import android.widget.RemoteViewsService
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * A launcher's list in a widget, as Robolectric lacks it: the rows of the RemoteViewsService that
 * the widget's intent names, loaded as a launcher loads them once bound (`onCreate`, then
 * `onDataSetChanged`). A test puts it in place with `@Config(shadows = [WidgetList::class])`.
 */
@Implements(RemoteViewsAdapter::class, isInAndroidSdk = false)
class WidgetList {

    @RealObject
    private lateinit var adapter: RemoteViewsAdapter

    private val factory by lazy {
        val intent: Intent = adapter.remoteViewsServiceIntent
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<RemoteViewsService>, intent).create().get()
        service.onGetViewFactory(intent).apply {
            onCreate()
            onDataSetChanged()
        }
    }

    @Implementation
    fun isDataReady() = true

    @Implementation
    fun getCount() = factory.count

    @Implementation
    fun isEmpty() = factory.count == 0

    @Implementation
    fun getItem(position: Int): Any = factory.getViewAt(position)

    @Implementation
    fun getItemId(position: Int) = factory.getItemId(position)

    @Implementation
    fun hasStableIds() = factory.hasStableIds()

    @Implementation
    fun getItemViewType(position: Int) = 0

    @Implementation
    fun getViewTypeCount() = factory.viewTypeCount

    @Implementation
    fun getView(position: Int, convertView: View?, parent: ViewGroup): View = factory.getViewAt(position).run {
        // Marked as a list's row, as the service's binder marks it
        addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD)
        apply(parent.context, parent)
    }
}
