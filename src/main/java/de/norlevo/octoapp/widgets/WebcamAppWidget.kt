/*
 * Builds the webcam widget in one pass. A snapshot of the active printer's first webcam, at a
 * bounded width, goes into the image, and any failure on the way shows its message instead. The
 * refresh broadcast runs onUpdate for every widget of this provider, and other broadcasts go to
 * AppWidgetProvider.
 */
package de.norlevo.octoapp.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.di.BaseInjector
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.ext.composeErrorMessage
import de.norlevo.octoapp.base.usecase.GetWebcamSnapshotUseCase
import kotlinx.coroutines.flow.first

/**
 * The home-screen widget of the active printer's first webcam: a snapshot, loaded again by the
 * launcher and the refresh button; when none can be had, the error.
 */
class WebcamAppWidget : AppWidgetProvider() {

    private val tag = "WebcamAppWidget"

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) = doAsync(tag) {
        context.showWidgets(appWidgetIds, views(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_REFRESH) return super.onReceive(context, intent)
        onUpdate(context, AppWidgetManager.getInstance(context), context.widgetIds(WebcamAppWidget::class.java))
    }

    private suspend fun views(context: Context) = RemoteViews(context.packageName, R.layout.app_widget_webcam).apply {
        try {
            // With no active printer this throws with the no-printer text as its message, so that
            // case is shown through the same catch as a snapshot failure.
            val printer = requireNotNull(SharedBaseInjector.get().printerConfigRepository.getActiveInstanceSnapshot()) { context.getString(R.string.app_widget___no_printer) }
            // A widget's image is held in memory by the launcher: it is scaled down
            val params = GetWebcamSnapshotUseCase.Params(instanceId = printer.id, webcamIndex = 0, maxWidth = MAX_WIDTH)
            // Only the first snapshot of the flow is taken.
            setImageViewBitmap(R.id.webcamContent, BaseInjector.get().getWebcamSnapshotUseCase().execute(params).first().bitmap)
            setViewVisibility(R.id.noImageCont, View.GONE)
        } catch (e: Exception) {
            // The views are built fresh each time, so on failure no image is set at all.
            setViewVisibility(R.id.noImageCont, View.VISIBLE)
            setTextViewText(R.id.noImageTitle, e.composeErrorMessage())
        }
        setTextViewText(R.id.updatedAt, context.updatedAt())
        setOnClickPendingIntent(R.id.buttonRefresh, context.widgetIntent(WebcamAppWidget::class.java, ACTION_REFRESH))
    }

    private companion object {
        const val MAX_WIDTH = 720
    }
}
