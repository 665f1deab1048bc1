package de.norlevo.octoapp.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.migrations.PinnedMenuItemMigration
import de.norlevo.octoapp.base.usecase.BaseChangeTemperaturesUseCase
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.testing.AppDriver
import de.norlevo.testing.WidgetList
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.xmlpull.v1.XmlPullParser
import stubs.moonraker.MoonrakerStandIn

/**
 * The WidgetList shadow supplies the rows of the quick-access ListView from the widget's
 * RemoteViewsService.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetList::class])
class AppWidgetsTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val graph = SharedBaseInjector.get()
    // Each update builds the widget's views anew in a host view, as a launcher's widget does
    private val widgets = shadowOf(AppWidgetManager.getInstance(context)).apply { alwaysRecreateViewsDuringUpdate = true }
    private val standIn = MoonrakerStandIn(printSeconds = 3000.0, webcam = true).start()
    private val id = "widgets"

    @After
    fun tearDown() = standIn.close()

    /** The printer saved and active with what it offers, as after its sign-in. */
    private fun signIn() = runBlocking {
        graph.printerConfigRepository.setActive(AppDriver.printer(id, standIn.url, BackendType.Moonraker), "test")
        // Capabilities are fetched before any widget is placed, so the widget's first update
        // already sees what the printer offers.
        graph.updateInstanceCapabilitiesUseCase().execute(UpdateInstanceCapabilitiesUseCase.Params(id))
    }

    /**
     * The idle layouts show this label, as title and footer; !! fails if the printer is not saved.
     */
    private fun label() = graph.printerConfigRepository[id]!!.label

    /** Places the widget of [provider] as a launcher does: the manifest's receiver with the initial layout of its provider info. */
    private fun place(provider: Class<out AppWidgetProvider>): Int {
        // Only update receivers of the app's own package are queried, with metadata; single fails
        // unless the provider is declared exactly once.
        val receiver = context.packageManager.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName), PackageManager.GET_META_DATA)
            .single { it.activityInfo.name == provider.name }.activityInfo
        val info = context.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        // Skips ahead to the provider-info root element, whose initialLayout is read next (0 if
        // absent).
        while (info.next() != XmlPullParser.START_TAG) continue
        return widgets.createWidget(provider, info.getAttributeResourceValue(ANDROID, "initialLayout", 0))
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!check()) {
            if (System.currentTimeMillis() > until) fail("No $what")
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    /** A field of a printer object, as the stand-in tells it. */
    private fun standInValue(name: String, field: String) = standIn.status(name).getValue(field).jsonPrimitive.content

    /**
     * Null when the widget's current layout lacks that id, which the tests use to tell layouts
     * apart.
     */
    private fun Int.view(viewId: Int): View? = widgets.getViewFor(this).findViewById(viewId)
    private fun Int.text(viewId: Int) = (view(viewId) as? TextView)?.text?.toString()
    /**
     * !! fails the test if the view is absent from the current layout.
     */
    private fun Int.tap(viewId: Int) = view(viewId)!!.performClick().also { ShadowLooper.idleMainLooper() }

    @Test
    fun `the progress widget shows the print at 40 percent, pauses and resumes it, and idle the printer's label`() {
        signIn()
        val widget = place(ProgressAppWidget::class.java)
        // The idle layout is recognised by dummyList being present.
        waitFor("idle label") { widget.view(R.id.dummyList) != null && widget.text(R.id.title) == label() }

        // Homed, its next line reaches 40 % of the file, the print then stands there for half a minute
        File(standIn.root, "gcodes/cube.gcode").writeText("G28\n;" + "x".repeat(7994) + "\n" + "G1 X1\n".repeat(2000))
        runBlocking {
            // single fails unless the listing holds exactly one cube.gcode; the cast fails if it
            // is a folder.
            val file = graph.printerEngineProvider.printer(id).filesApi.getAllFiles(FileOrigin.Gcode).files.children.orEmpty().single { it.name == "cube.gcode" }
            graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = file as FileReference.File, instanceId = id))
        }
        // The file is 4 + 7996 = 8000 bytes before its 2000 six-byte moves, 20000 bytes in all, so
        // progress reaches 0.4 right after the homing line and the long comment line.
        waitFor("print at 40 %") { standInValue("virtual_sdcard", "progress").toDouble() >= 0.4 }
        // The refresh tap makes the widget update now instead of waiting for its own update.
        widget.tap(R.id.buttonRefresh)
        waitFor("40 % shown") { widget.text(R.id.title) == "cube.gcode" && widget.text(R.id.progress) == "40%" }
        // While printing, only Pause is offered.
        assertEquals(View.GONE, widget.view(R.id.buttonResume)!!.visibility)

        widget.tap(R.id.buttonPause)
        waitFor("paused") { widget.view(R.id.buttonResume)?.visibility == View.VISIBLE }
        // Confirms the pause reached the printer, not just the widget's buttons.
        assertEquals("paused", standInValue("print_stats", "state"))
        widget.tap(R.id.buttonResume)
        waitFor("resumed") { widget.view(R.id.buttonPause)?.visibility == View.VISIBLE }

        widget.tap(R.id.buttonCancel)
        // After cancelling, the idle layout returns, titled with the printer's label again.
        waitFor("idle again") { widget.view(R.id.dummyList) != null }
        assertEquals(label(), widget.text(R.id.title))
    }

    @Test
    fun `quick access lists the legacy widget pin, whose tap cools the printer down, and without pins says so`() {
        signIn()
        val empty = place(QuickAccessAppWidget::class.java)
        // With no pins, the placed layout has no list.
        waitFor("empty layout") { empty.view(R.id.list) == null }

        // commit writes synchronously, so the migration below reads the legacy pin.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("pinned_menu_items_widget", setOf("printer___cool_down")).commit()
        // What the app's start runs, here on the legacy settings written after it
        PinnedMenuItemMigration(context).migrate()
        // Sets a bed target of 60 first, so the cool-down tap has a visible effect to check.
        runBlocking { graph.setTargetTemperaturesUseCase().execute(BaseChangeTemperaturesUseCase.Params(BaseChangeTemperaturesUseCase.Temperature(60f, "heater_bed"), id)) }
        val widget = place(QuickAccessAppWidget::class.java)
        // The launcher lays the list out with the rows of the widget's service
        fun list() = widget.view(R.id.list) as ListView
        // Each call measures and lays the list out at 400 × 400, which makes it ask the adapter
        // for rows; the result is null until the first row is titled Cool down.
        fun row() = list().run {
            measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
            layout(0, 0, 400, 400)
            getChildAt(0)?.takeIf { (it.findViewById<View>(R.id.title) as? TextView)?.text == "Cool down" }
        }
        waitFor("cool down row") { row() != null }
        assertEquals(label(), widget.text(R.id.footer))
        assertEquals("60.0", standInValue("heater_bed", "target"))

        row()!!.findViewById<View>(R.id.container).performClick()
        // Cool down must clear both the bed and extruder targets.
        waitFor("cooled down") { standInValue("heater_bed", "target") == "0.0" && standInValue("extruder", "target") == "0.0" }
    }

    @Test
    fun `the webcam widget shows the printer's snapshot, and once the printer is gone the error`() {
        signIn()
        val widget = place(WebcamAppWidget::class.java)
        // Null until the ImageView holds a bitmap.
        fun image() = ((widget.view(R.id.webcamContent) as ImageView).drawable as? BitmapDrawable)?.bitmap
        waitFor("snapshot") { image() != null }
        val frame = image()!!
        // The stand-in's frame: red on the left, blue on the right
        assertTrue(Color.red(frame.getPixel(1, frame.height / 2)) > 200)
        assertTrue(Color.blue(frame.getPixel(frame.width - 2, frame.height / 2)) > 200)
        assertEquals(View.GONE, widget.view(R.id.noImageCont)!!.visibility)

        standIn.close()
        widget.tap(R.id.buttonRefresh)
        waitFor("error") { widget.view(R.id.noImageCont)?.visibility == View.VISIBLE }
        assertEquals(context.getString(R.string.error_general), widget.text(R.id.noImageTitle))
        assertNull(image())
    }
}

/**
 * The Android XML namespace, needed to read android:initialLayout from the provider info.
 */
private const val ANDROID = "http://schemas.android.com/apk/res/android"
