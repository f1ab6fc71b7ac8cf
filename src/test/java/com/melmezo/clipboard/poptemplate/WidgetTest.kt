/*
 * Tests the home-screen widget through Robolectric's shadow AppWidgetManager. The provider labels
 * each widget's button with the text saved under "keyButtonText" plus its id in the "prefs" file,
 * or "press me" when none is saved, and a tap opens MainActivity. The configuration activity shows
 * an overlay dialog with a category spinner and a notes list filled in the background. Its button
 * saves the chosen category name for that widget, updates the widget and returns RESULT_OK with
 * the widget id. A broadcast to PopPasteDialogWidget then refreshes the button.
 */
package com.melmezo.clipboard.poptemplate

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import com.melmezo.clipboard.poptemplate.model.category.CategoryModel
import com.melmezo.clipboard.poptemplate.model.notes.NotesModel
import com.melmezo.clipboard.poptemplate.util.widget.PopPasteDialogWidget
import com.melmezo.clipboard.poptemplate.util.widget.PopPasteWidgetConfigurationActivity
import com.melmezo.clipboard.poptemplate.util.widget.PopPasteWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    private fun buttonText(id: Int) = widgets.getViewFor(id).findViewById<Button>(R.id.button_widget).text.toString()

    @Test
    fun theProviderShowsTheSavedTextOrPressMeAndOpensTheApp() {
        // Two widgets, with text saved for only the second, show both outcomes from one update.
        val ids = widgets.createWidgets(PopPasteWidgetProvider::class.java, R.layout.poppaste_widget, 2)
        // commit writes synchronously, so onUpdate below already sees the value.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("keyButtonText${ids[1]}", "Work").commit()
        PopPasteWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), ids)
        assertEquals("press me", buttonText(ids[0]))
        assertEquals("Work", buttonText(ids[1]))

        widgets.getViewFor(ids[1]).findViewById<Button>(R.id.button_widget).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun configurationSavesTheChosenCategoryForThatWidgetAndTheBroadcastRefreshesIt() {
        val work = db { categoryDao().insert2(CategoryModel("Work")) }
        db {
            notesDao().insert2(NotesModel(work, "w", "work note"))
            notesDao().insert2(NotesModel(null, work, "f", "favourite note", "", true, 0, false))
        }
        val id = widgets.createWidget(PopPasteWidgetProvider::class.java, R.layout.poppaste_widget)
        val activity = Robolectric.buildActivity(PopPasteWidgetConfigurationActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        // The configuration dialog is shown as an application overlay window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.window!!.attributes.type)
        val spinner = dialog.findViewById<Spinner>(R.id.categorySpinner)
        val notes = dialog.findViewById<ListView>(R.id.notes_list)
        fun shown() = (0 until notes.adapter.count).map { notes.adapter.getItem(it).toString() }

        waitUntil { spinner.adapter?.count == 2 }
        // "Favorite" comes before the categories, so position 1 is "Work".
        assertEquals(listOf("Favorite", "Work"), (0..1).map { spinner.adapter.getItem(it) })
        // The spinner selects "Favorite" by itself once laid out; its query replaces the placeholder.
        waitUntil { shown() == listOf("favourite note") }
        // Choosing "Work" lists both notes, because the favourite one also belongs to that
        // category.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner, 1, 1)
        waitUntil { shown() == listOf("work note", "favourite note") }

        dialog.findViewById<View>(R.id.button_widget).performClick()
        // The saved text is the category name, stored under this widget's id.
        assertEquals("Work", app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("keyButtonText$id", null))
        assertEquals("Work", buttonText(id))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

        // Has the shadow build the views afresh on the next update instead of applying the changes
        // on top of the old ones.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        app.sendBroadcast(Intent(app, PopPasteDialogWidget::class.java))
        // After the refresh broadcast, the button is expected to go back to "press me".
        waitUntil { buttonText(id) == "press me" }
    }
}
