package com.melmezo.clipboard.poptemplate.util.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

import com.melmezo.clipboard.poptemplate.R

/**
* Broadcast Receiver that refreshes all PopPaste widgets.
*/
class PopPasteDialogWidget : BroadcastReceiver() {

    /**
     * Rebuilds every placed PopPaste widget from the base layout whenever this receiver gets a
     * broadcast.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("MyReceiver", "MyAction received!")

        // Get all ids
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Ids are looked up by provider class, so only widgets of PopPasteWidgetProvider are
        // refreshed; with none placed the loop does nothing.
        val thisWidget = ComponentName(context, PopPasteWidgetProvider::class.java)
        val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)

        // Build the widget update
        for (widgetId in allWidgetIds) {
            // Get the layout for the App Widget
            val remoteViews = RemoteViews(context.packageName, R.layout.poppaste_widget)
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews)
        }
    }

}
