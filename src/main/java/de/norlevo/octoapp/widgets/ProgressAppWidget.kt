/*
 * Builds the progress widget's RemoteViews from the active printer's snapshot and the widget data
 * use case, and shows them through the shared helpers in AppWidgets. onUpdate and onReceive both
 * run their work in doAsync. onReceive first runs the pause toggle or the cancel for the printer
 * named in the intent, then redraws every widget of this provider. Other broadcasts go on to
 * AppWidgetProvider. Both layouts carry a refresh button whose broadcast comes back here.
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
import de.norlevo.octoapp.base.usecase.CancelPrintJobUseCase
import de.norlevo.octoapp.base.usecase.CreateProgressAppWidgetDataUseCase
import de.norlevo.octoapp.base.usecase.TogglePausePrintJobUseCase
import de.norlevo.octoapp.sharedcommon.ext.formatAsPercent
import de.norlevo.octoapp.sharedcommon.ext.formatAsSecondsEta

/**
 * The home-screen widget of the active printer's print: while it prints, the file, its progress and
 * ETA with pause or resume and cancel; else the printer's label. Refreshed by the launcher, its
 * refresh button and after each of its actions.
 */
class ProgressAppWidget : AppWidgetProvider() {

    private val tag = "ProgressAppWidget"

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) = doAsync(tag) {
        context.showWidgets(appWidgetIds, views(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        val instanceId = intent.getStringExtra(EXTRA_INSTANCE_ID)
        // An intent without instanceId fails requireNotNull inside the action, within doAsync, so
        // the failure is logged and the widgets are not redrawn. Refresh needs no id, and its
        // intent carries none.
        val action: suspend () -> Unit = when (intent.action) {
            ACTION_REFRESH -> ({})
            ACTION_TOGGLE_PAUSE -> ({
                BaseInjector.get().togglePausePrintJobUseCase().execute(TogglePausePrintJobUseCase.Params(requireNotNull(instanceId)))
            })

            ACTION_CANCEL -> ({
                BaseInjector.get().cancelPrintJobUseCase().execute(CancelPrintJobUseCase.Params(restoreTemperatures = false, instanceId = requireNotNull(instanceId)))
            })

            else -> return super.onReceive(context, intent)
        }
        // The widgets show the print as the action left it
        doAsync(tag) {
            action()
            // Redraws every widget of this provider, as a broadcast carries no widget ids.
            context.showWidgets(context.widgetIds(ProgressAppWidget::class.java), views(context))
        }
    }

    private suspend fun views(context: Context): RemoteViews {
        // With no active printer, the idle layout shows the no-printer text; when the printer is
        // not printing, it shows the label from the data.
        val printer = SharedBaseInjector.get().printerConfigRepository.getActiveInstanceSnapshot()
            ?: return idle(context, context.getString(R.string.app_widget___no_printer))
        val data = BaseInjector.get().createProgressAppWidgetDataUseCase().execute(CreateProgressAppWidgetDataUseCase.Params(printer.id))
        if (!data.isPrinting) return idle(context, data.label)

        return RemoteViews(context.packageName, R.layout.app_widget_pogress_active).apply {
            setTextViewText(R.id.title, data.fileName)
            // Progress is a fraction scaled to percent, e.g. 0.42 becomes 42 before formatting;
            // without progress the text is null.
            setTextViewText(R.id.progress, data.printProgress?.let { (it * 100).formatAsPercent(maxDecimals = 0) })
            setTextViewText(R.id.eta, data.printTimeLeft?.formatAsSecondsEta())
            setViewVisibility(R.id.etaIndicator, if (data.printTimeLeft == null) View.GONE else View.VISIBLE)
            setTextViewText(R.id.updatedAt, context.updatedAt())
            // Exactly one of pause and resume is visible, and both send the same toggle action.
            setViewVisibility(R.id.buttonPause, if (data.isPaused) View.GONE else View.VISIBLE)
            setViewVisibility(R.id.buttonResume, if (data.isPaused) View.VISIBLE else View.GONE)
            // widgetIntent keys the PendingIntent by the action's hash and updates it in place, so
            // pause and resume share one PendingIntent whose instanceId is the one set last.
            setOnClickPendingIntent(R.id.buttonPause, context.widgetIntent(ProgressAppWidget::class.java, ACTION_TOGGLE_PAUSE, data.instanceId))
            setOnClickPendingIntent(R.id.buttonResume, context.widgetIntent(ProgressAppWidget::class.java, ACTION_TOGGLE_PAUSE, data.instanceId))
            setOnClickPendingIntent(R.id.buttonCancel, context.widgetIntent(ProgressAppWidget::class.java, ACTION_CANCEL, data.instanceId))
            setOnClickPendingIntent(R.id.buttonRefresh, context.widgetIntent(ProgressAppWidget::class.java, ACTION_REFRESH))
        }
    }

    private fun idle(context: Context, label: String) = RemoteViews(context.packageName, R.layout.app_widget_pogress_idle).apply {
        setTextViewText(R.id.title, label)
        setTextViewText(R.id.updatedAt, context.updatedAt())
        setOnClickPendingIntent(R.id.buttonRefresh, context.widgetIntent(ProgressAppWidget::class.java, ACTION_REFRESH))
    }

    private companion object {
        const val ACTION_TOGGLE_PAUSE = "de.norlevo.octoapp.widgets.TOGGLE_PAUSE"
        const val ACTION_CANCEL = "de.norlevo.octoapp.widgets.CANCEL"
    }
}
