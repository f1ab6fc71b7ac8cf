/*
 * Redraws each widget instance passed in from saved state. Every button gets a tap action that
 * opens MainActivity, plus the text that PopPasteWidgetConfigurationActivity stored for that
 * widget id.
 */
package com.melmezo.clipboard.poptemplate.util.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.melmezo.clipboard.poptemplate.MainActivity
import com.melmezo.clipboard.poptemplate.R

class PopPasteWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Only the ids passed in are handled, so an empty array updates nothing.
        for (id in appWidgetIds) {
            val configIntent = Intent(context, MainActivity::class.java)
            // Every widget uses request code 0 and no flags, so all instances share one equivalent
            // PendingIntent.
            val configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0)
            val sharedPreferences = context.getSharedPreferences(
                PopPasteWidgetConfigurationActivity.SHARED_PREF,
                Context.MODE_PRIVATE
            )
            // A widget with no saved text, such as one that was never configured, shows "press
            // me".
            val buttonText = sharedPreferences.getString(
                PopPasteWidgetConfigurationActivity.KEY_BUTTON_TEXT + id,
                "press me"
            )

            val views = RemoteViews(context.packageName, R.layout.poppaste_widget).apply {
                setOnClickPendingIntent(R.id.button_widget, configPendingIntent)
                setCharSequence(
                    R.id.button_widget,
                    "setText",
                    buttonText
                )
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(id, views)
        }
    }
}
