package com.melmezo.clipboard.poptemplate.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Started from the home screen; isRunning tells whether it is running.
 */
class ClipboardMonitorService : Service() {

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    /**
     * The service cannot be bound; it can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * This flag is process-wide and only this service's own onCreate and onDestroy change it.
         */
        private var running = false
        fun isRunning() = running
    }
}
