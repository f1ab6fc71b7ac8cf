package com.melmezo.clipboard.poptemplate.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the repeating alarm that NotificationUtils sets and hands its timestamp to
 * NotificationService, which posts the offer notification.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val serviceIntent = Intent(context, NotificationService::class.java)
        // A missing timestamp is passed on as 0, and NotificationService then posts no
        // notification.
        serviceIntent.putExtra("timestamp", intent.getLongExtra("timestamp", 0))
        context.startService(serviceIntent)
    }
}
