/*
 * Sets up a home-screen widget from inside a dialog. Categories load on a background thread and
 * fill a spinner, and each spinner choice loads that category's notes into a list. The chosen
 * spinner label becomes the widget button's text. Pressing the button updates the widget that
 * launched this screen, stores the label under a per-widget preference key that
 * PopPasteWidgetProvider reads back later, returns the id as the result and finishes; dismissing
 * the dialog also finishes the activity.
 */
package com.melmezo.clipboard.poptemplate.util.widget

import android.app.AlertDialog
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import com.melmezo.clipboard.poptemplate.MainActivity
import com.melmezo.clipboard.poptemplate.R
import com.melmezo.clipboard.poptemplate.model.category.CategoryModel
import com.melmezo.clipboard.poptemplate.model.notes.NotesModel
import com.melmezo.clipboard.poptemplate.view.home.HomeAdapter
import com.melmezo.clipboard.poptemplate.viewModel.WidgetViewModel

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class PopPasteWidgetConfigurationActivity : AppCompatActivity(){

    /**
     * Read from the launching intent's EXTRA_APPWIDGET_ID. The preference key and updateAppWidget
     * both use this value.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Replaced on an IO thread inside populateListView, then read on the main thread in its
     * onSuccess handler, which runs only after that assignment.
     */
    var notes: ArrayList<NotesModel> = ArrayList()
    private var categories: ArrayList<CategoryModel> = ArrayList()
    /**
     * Holds the raw spinner position after each selection, and populateListView then turns it into
     * an index into categories.
     */
    private var selectedCategoryId : Int = 0
    private lateinit var viewModel: WidgetViewModel
    private lateinit var noteList: ListView
    /**
     * Preference file name and key prefix shared with PopPasteWidgetProvider; the full key is the
     * prefix followed by the widget id.
     */
    companion object {
        var SHARED_PREF = "prefs"
        var KEY_BUTTON_TEXT = "keyButtonText"
    }
    private lateinit var widgetButton: Button
    private var homeAdapter: HomeAdapter? = null
    private lateinit var categorySpinner: Spinner

    /**
     * The views live in an AlertDialog instead of the activity's own content view, and category
     * loading starts before the dialog is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to INVALID_APPWIDGET_ID when the intent carries no id, and the preference key
        // and widget update then use that value as it is.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        viewModel = ViewModelProviders.of(this).get(WidgetViewModel::class.java)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val configDialog = AlertDialog.Builder(baseContext).create()
        val dialogView  = layoutInflater.inflate(R.layout.activity_pop_paste_widget_configuration,null)

        categorySpinner = dialogView.findViewById(R.id.categorySpinner)
        noteList = dialogView.findViewById(R.id.notes_list)
        widgetButton = dialogView.findViewById(R.id.button_widget)
        widgetButton.setOnClickListener { confirmConfiguration() }
        getCategoryData()
        configDialog.setView(dialogView)

        // From API 26 the dialog window uses the overlay window type, while older versions use the
        // system dialog type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            configDialog.window!!.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        } else {
            configDialog.window!!.setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG)
        }

        // If the dialog closes before confirmConfiguration runs, setResult is never called, so the
        // caller gets the default canceled result.
        configDialog.setOnDismissListener {
            finish()
        }
        configDialog.show()


    }

    private fun setupSpinner(){
        // Init the list of Spinner items
        val spinnerItems = ArrayList<String>()
        // Position 0 is the fixed "Favorite" entry, so category i appears at position i + 1.
        spinnerItems.add("Favorite")

        // prepare options list for Spinner
        val adapter = ArrayAdapter(this, R.layout.spinner_item, spinnerItems)
        for(item in categories){
            spinnerItems.add(item.nama!!)
        }
        // setting view layout when list open
        adapter.setDropDownViewResource(R.layout.spinner_item)
        categorySpinner.adapter = adapter
        categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            // Copies the label onto the dialog button, which confirmConfiguration later copies to
            // the widget, then reloads the notes for this position.
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                widgetButton.text = parent.getItemAtPosition(position).toString()
                selectedCategoryId = position
                populateListView()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        }
    }

    private fun setupListView(){
        // Placeholder row shown until a spinner selection triggers populateListView.
        val array = arrayOf("No templates found in this category")
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, array)
        noteList.adapter = adapter
    }

    /**
     * Maps the spinner position to a category id: position 0 leaves id at -1L, and position 3
     * gives index 2 and so categories[2].id. Notes are fetched on an IO thread and the list is
     * rebuilt on the main thread.
     */
    private fun populateListView(){
        var id = -1L
        // Spinner position 0 is "Favorite", so categories are shifted by one
        selectedCategoryId -= 1
        if (selectedCategoryId > -1)
            id = categories[selectedCategoryId].id!!

        // A failed fetch, or a result that is not an ArrayList, goes to onError, which only logs
        // and leaves the previous list in place.
        Single.fromCallable<Unit> {
            notes = viewModel.getAllNotes(id) as ArrayList<NotesModel>
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onError = {
                Log.d("test", "error " + it.message)
            },
            onSuccess = {
                val array: ArrayList<String?> = ArrayList()
                for(item in notes){
                    array.add(item.content)
                }
                val adapter = ArrayAdapter(this@PopPasteWidgetConfigurationActivity, android.R.layout.simple_list_item_1, android.R.id.text1, array)
                noteList.adapter = adapter
                noteList.setOnItemClickListener { parent, view, position, id ->
                    Log.d("test", "result = " + noteList.adapter.getItem(position))
                }
            }
        )
    }

    /**
     * Pushes the widget layout for appWidgetId with the current button label and a tap action that
     * opens MainActivity. It saves that label so later provider updates show the same text, then
     * reports the id back with RESULT_OK.
     */
    private fun confirmConfiguration() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        // Pending intent that opens MainActivity when the widget button is clicked
        val configPendIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            0
        )

        // Get the RemoteViews from the project's layout file.
        val views = RemoteViews(packageName, R.layout.poppaste_widget)

        // Attach the pending intent to the widget button.
        views.setOnClickPendingIntent(
            R.id.button_widget,
            configPendIntent
        )

        // Show the chosen text on the widget button.

        views.setCharSequence(
            R.id.button_widget,
            "setText",
            widgetButton.text
        )

        // Pass the RemoteView to the app widget manager.
        appWidgetManager.updateAppWidget(appWidgetId, views)

        // Save the button text in the shared preferences.
        val editor = getSharedPreferences(
            SHARED_PREF, Context.MODE_PRIVATE
        ).edit()

        // For widget id 42 the key is "keyButtonText42".
        editor.putString(KEY_BUTTON_TEXT + appWidgetId, widgetButton.text.toString())

        // apply writes to disk asynchronously, so finish() below does not wait for it.
        editor.apply()

        // Pass the result back to the widget.
        // In this case, the result is the appWidgetId.
        val resultValue = Intent()

        // Put the widget ID into the result Intent.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

        // Set the Activity result code to RESULT_OK and set the Intent.
        setResult(RESULT_OK, resultValue)

        // End the Activity (the configuration Activity).
        finish()
    }

    /**
     * Loads all categories on an IO thread, then builds the spinner and the placeholder list on
     * the main thread; onCreate ignores the returned Disposable.
     */
    private fun getCategoryData() : Disposable{
        val categoriesTask = Single.fromCallable<Unit> {
            categories = viewModel.getAllCategory() as java.util.ArrayList<CategoryModel>
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

        return categoriesTask.subscribeBy(
            onError = {
                Log.d("test", "error " + it.message)
            },
            onSuccess = {
                setupSpinner()
                setupListView()
            }
        )

    }
}
