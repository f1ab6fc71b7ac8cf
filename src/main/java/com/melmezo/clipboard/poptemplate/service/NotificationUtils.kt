/*
 * Schedules or cancels a repeating wake-up broadcast to AlarmReceiver through AlarmManager. Both
 * branches build the PendingIntent from the same Intent and request code 0, so a cancel matches
 * the alarm set earlier; extras are not part of that match.
 */
package com.melmezo.clipboard.poptemplate.service

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import java.util.Calendar

class NotificationUtils {


    fun setNotification(timeInMilliSeconds: Long, activity: Activity, isCancel: Int) {

        // A non-positive value does nothing, not even cancel.
        if (timeInMilliSeconds > 0) {
            val alarmMgr = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(activity.applicationContext, AlarmReceiver::class.java)
            intent.putExtra("reason", "notification")
            intent.putExtra("timestamp", timeInMilliSeconds)
            val time : Calendar = Calendar.getInstance()
            val alarmIntent = PendingIntent.getBroadcast(activity, 0, intent, 0)
            // isCancel 0 schedules and any other value cancels. The first run fires now, not at
            // timeInMilliSeconds, which only travels as the timestamp extra NotificationService
            // reads.
            if (isCancel == 0) {
                // repeats every minute
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, time.timeInMillis, 60000L, alarmIntent)
            } else {
                alarmMgr.cancel(alarmIntent)
            }
        }
    }

}
