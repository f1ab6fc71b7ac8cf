/*
 * IntentService that posts one promotional notification when it is handed a positive timestamp
 * extra. onHandleIntent first registers the notification channel, which Android O and later
 * require before posting. It then builds an Intent for MainActivity carrying title, message and
 * flag extras, wraps it in a PendingIntent, and posts the notification under a fixed id. A later
 * post therefore replaces the earlier one instead of stacking beside it.
 */
package com.melmezo.clipboard.poptemplate.service

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import com.melmezo.clipboard.poptemplate.MainActivity
import com.melmezo.clipboard.poptemplate.R

class NotificationService : IntentService("NotificationService") {

    private lateinit var mNotification: Notification
    private val mNotificationId = 1000

    override fun onHandleIntent(intent: Intent?) {

        createChannel()

        // A missing intent or missing extras leave timestamp at 0, and getLong returns 0 for an
        // absent key, so in those cases nothing is posted.
        var timestamp : Long = 0
        if (intent != null && intent.extras != null) {  timestamp = intent.extras!!.getLong("timestamp") }

        if(timestamp > 0){
            val notificationIntent = Intent(this,    MainActivity::class.java )
            val rocket: String = String(Character.toChars(0x1F680))
            val title = rocket +  "Year-End Special Offer" + String(Character.toChars(0x1F680))
            val message: String = "[Upgrade To Premium Version]" + String(Character.toChars(0x1F449));
            notificationIntent.putExtra("title",    title)
            notificationIntent.putExtra("message",   message )
            notificationIntent.putExtra("notification", true)
            notificationIntent.putExtra("id_key", 15000)
            notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras on each run.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            // On O and later the builder must name the channel created above; the older
            // constructor has no channel argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               mNotification = Notification.Builder(this, CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setStyle(Notification.BigTextStyle().bigText(message))
                    .setContentText(message).build()
            }

            else {
                mNotification = Notification.Builder(this)
                    .setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_stat_name)
                    .setAutoCancel(true).setContentTitle(title)
                    .setStyle(Notification.BigTextStyle().bigText(message))
                    .setContentText(message).build()
            }

            val mNotificationManager =    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(mNotificationId, mNotification)
        }
    }


    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling this for every intent is allowed, because re-creating an existing channel id
            // does not reset the settings the user has changed.
            val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // create android channel
            val mChannel = NotificationChannel( CHANNEL_ID, CHANNEL_NAME,   NotificationManager.IMPORTANCE_HIGH)
           // Sets whether notifications posted to this channel should display notification lights, on devices that support that feature.
            mChannel.enableVibration(true)
            mChannel.setShowBadge(true)
            mChannel.enableLights(true)
            mChannel.lightColor = Color.parseColor("#e8334a")
            mChannel.description = "test"
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            mNotificationManager.createNotificationChannel(mChannel)
        }
    }


    /**
     * CHANNEL_ID must stay constant, since a new value creates a separate channel and leaves the
     * old one in system settings.
     */
    companion object {
        const val CHANNEL_ID = "samples.notification.devdeeds.com.CHANNEL_ID"
        const val CHANNEL_NAME = "Sample Notification"

    }
}
