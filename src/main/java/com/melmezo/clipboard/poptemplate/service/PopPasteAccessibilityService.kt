/*
 * Watches click and focus events on text fields in other apps, counts quick repeated clicks, and,
 * once the stored tap count is reached in an app on the allowed list, starts PopPasteDialog.
 * Later, it writes the chosen text back into the remembered field. onAccessibilityEvent keeps only
 * EditText events and calls searchFocusedEditText to pick a target node. It then counts clicks in
 * a 500 ms window, checks the package list and calls populateEvent. The target node is kept in
 * eventSource, which pasteClipboard, pasteClipboardWeChat and TestFocus act on later through the
 * instance in the companion object, so those calls work only after the service has connected and a
 * field has been recorded.
 */
package com.melmezo.clipboard.poptemplate.service

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Telephony
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import com.melmezo.clipboard.poptemplate.MainActivity
import com.melmezo.clipboard.poptemplate.util.PreferencesHelper
import com.melmezo.clipboard.poptemplate.util.widget.PopPasteDialog.PopPasteDialog

/**
 * Accessibility service for monitoring clicks, focus changes and the active application
 */
    class PopPasteAccessibilityService: AccessibilityService() {
        /**
         * Clicks counted in the current window. It goes back to 0 when any posted 500 ms timer
         * fires or when it reaches the tap count.
         */
        private var numberOfTaps = 0
        /**
         * 1 while no click window is open and 0 right after a click. The dialog launches only
         * while it is 0.
         */
        private var tapWindowClosed = 1
        private var allowGmail = 0
        private var mainActivity: MainActivity? = null
        /**
         * Root of the active window, reassigned each time searchFocusedEditText finds one. Because
         * it is lateinit, reading it before that throws.
         */
        private lateinit var rootNode: AccessibilityNodeInfo

        /**
         * Field node that later paste and focus actions target. Every method that uses it
         * dereferences it with !!, so they throw if no field has been recorded yet.
         */
        private var eventSource: AccessibilityNodeInfo? = null
        /**
         * Holds the clicked node while populateEvent runs, then is copied into eventSource, so the
         * clicked field replaces whatever searchFocusedEditText chose.
         */
        private var eventSourceTemp: AccessibilityNodeInfo? = null
        private val editTextClassName = "android.widget.EditText"

        companion object {
            /**
             * Set in onServiceConnected. As a lateinit property, reading it before the service
             * connects throws UninitializedPropertyAccessException.
             */
            lateinit var mSharedInstance: PopPasteAccessibilityService
            var isRunning = false
            var enableService = false
            /**
             * Lets other components reach the running service so they can call pasteClipboard or
             * pasteClipboardWeChat after the dialog.
             */
            fun getSharedInstance(): PopPasteAccessibilityService {
                return mSharedInstance
            }

        }

        override fun onAccessibilityEvent(event: AccessibilityEvent) {
            // Click and focus events
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED || event.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
                // Can be null when no default SMS app is set; the package test below then skips
                // it.
                val defaultSmsPackage =
                    Telephony.Sms.getDefaultSmsPackage(applicationContext)
                var hasEditText = false
                // Compares against the exact framework class name, so a node that reports a
                // subclass name is not treated as a text field and the event is ignored.
                if (event.className != null && event.className.equals(editTextClassName)) {
                    hasEditText = true
                }
                try {
                    // A null node met here or further down is caught by the NullPointerException
                    // handler at the end.
                    if (event.source != null && hasEditText) {
                        val sharedPrefs = this.getSharedPreferences(PreferencesHelper.PREF_FILE_NAME, Context.MODE_PRIVATE)
                        // Number of quick clicks needed to open the dialog, 2 when the preference
                        // was never stored.
                        val tapCount = sharedPrefs.getInt("TapCount", 2)
                        val eventType = event.eventType
                        val source = event.source

                        val packageName = source.packageName.toString()

                        // Holds the field's current text, or stays empty when the field has none.
                        // populateEvent compares it against fixed texts to skip some fields.
                        var fieldText = ""
                        if (source.text != null && source.text.isNotEmpty()) {
                            fieldText += source.text.toString()
                        }
                        allowGmail = 0
                        // A case-insensitive substring match, so every package whose id contains
                        // this string is handled here, not only the exact id.
                        if (packageName.contains("com.google.android.gm", true)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // hintText needs API O. The != true test also passes when the hint
                                // is null, so a field without a hint is allowed.
                                if (source.hintText?.contains("subject", true) != true && source.hintText?.contains("temat", true) != true) {
                                    allowGmail = 1
                                }
                            }
                        } else {
                            allowGmail = 1
                        }
                        if (allowGmail == 1) {
                            // Runs on every allowed click or focus event, so eventSource can
                            // change even when no dialog is shown.
                            searchFocusedEditText(source)
                            // Focus events stop here; only clicks count toward the tap total.
                            if (source.className == editTextClassName && eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                val handler = Handler()
                                tapWindowClosed = 0
                                numberOfTaps++
                                handler.postDelayed({
                                    tapWindowClosed = 1
                                    numberOfTaps = 0
                                }, 500)
                                // Compared by equality only. The count is reset to 0 on success,
                                // so a third quick click starts a new count.
                                if (numberOfTaps == tapCount) {
                                    if (tapWindowClosed == 0) {
                                        numberOfTaps = 0
                                        // The dialog opens only when the package id contains one
                                        // of these entries, including the default SMS app. Every
                                        // other app returns here without any effect.
                                        if (!(packageName.contains("com.google.android.apps.messaging", true)

                                                || packageName.contains("android.messaging", true)
                                                || packageName.contains("com.mysms.android", true)
                                                || packageName.contains("com.textra", true)
                                                || packageName.contains( "com.moez.QKSMS",true)
                                                || packageName.contains("com.p1.chompsms", true)
                                                || packageName.contains("xyz.klinker.messenger", true)
                                                || packageName.contains("com.whatsapp", true)

                                                || packageName.contains("com.truecaller", true)
                                                || packageName.contains("com.discord", true)
                                                || packageName.contains("com.google.android.apps.googlevoice", true)
                                                || packageName.contains("com.microsoft.office.outlook", true)
                                                || (defaultSmsPackage != null && packageName.contains(defaultSmsPackage, true))

                                                || packageName.contains("jp.naver.line.android", true)
                                                || packageName.contains("com.linecorp.linelite", true)
                                                || packageName.contains("com.linecorp.lineat.android", true)
                                                || packageName.contains("com.linecorp.lineoa", true)
                                                || packageName.contains("com.skype.raider", true)
                                                || packageName.contains("org.telegram.messenger", true)
                                                || packageName.contains("org.thunderdog.challegram", true)
                                                || packageName.contains("org.telegram.plus", true)
                                                || packageName.contains("com.kakao.talk", true)
                                                || packageName.contains("com.bbm", true)
                                                || packageName.contains("com.google.android.talk", true)
                                                || packageName.contains("com.facebook.orca", true)
                                                || packageName.contains("com.facebook.mlite", true)
                                                || packageName.contains("com.viber.voip", true)
                                                || packageName.contains("com.tencent.mm", true)
                                                || packageName.contains("com.beetalk", true)
                                                || packageName.contains("com.snapchat.android", true)

                                                || packageName.contains("com.michatapp.im", true)
                                                || packageName.contains("com.google.android.apps.dynamite", true)
                                                || packageName.contains("de.shapeservices.impluslite", true)
                                                || packageName.contains("org.thoughtcrime.securesms", true)
                                                || packageName.contains("com.imo.android.imoim", true)
                                                || packageName.contains("com.imo.android.imov", true)
                                                || packageName.contains("zalo", true)
                                                || packageName.contains("om.rebelvox.voxer", true)

                                                || packageName.contains("org.smssecure.smssecure", true)
                                                || packageName.contains("com.icq.mobile.client", true)
                                                || packageName.contains("kik.android", true)
                                                || packageName.contains("me.bluemail.mail", true)
                                                || packageName.contains("com.verizon.messaging.vzmsgs", true)

                                                || packageName.contains("com.instagram.android", true)
                                                || packageName.contains("com.facebook.katana", true)
                                                || packageName.contains("com.facebook.lite", true)
                                                || packageName.contains("com.bottledapp.bottled", true)
                                                || packageName.contains("com.facebook.pages.app", true)

                                                || packageName.contains("com.google.android.gm", true)

                                                //taxi
                                                || packageName.contains("com.grabtaxi", true)
                                                || packageName.contains("com.ubercab", true)
                                                || packageName.contains("me.lyft", true)
                                                //marketplace
                                                || packageName.contains("com.bukalapak.android", true)
                                                || packageName.contains("com.tokopedia", true)
                                                || packageName.contains("com.fiverr", true)
                                                || packageName.contains(".halodoc.", true)
                                                || packageName.contains(".alodokter.", true)
                                                || packageName.contains("id.codigo.klikdokter", true)
                                                || packageName.contains("id.codigo.dokterapp", true)
                                            )) {
                                            return
                                        }
                                        // The clicked node is stored before the dialog starts and
                                        // copied to eventSource afterwards, so the later paste
                                        // targets the field that was tapped.
                                        eventSourceTemp = source
                                        populateEvent(packageName, fieldText)
                                        eventSource = eventSourceTemp
                                    }
                                }
                            }
                        }
                    }
                } catch (e: NullPointerException) {
                    // A null dereference while reading the node ends handling of this event, with
                    // only a stack trace printed.
                    e.printStackTrace()
                }
            }
        }

        /**
         * Searches the active window two levels deep. A focused, editable EditText directly under
         * the root ends the search at once. Otherwise, eventSource ends as the first EditText
         * grandchild of the last child that has one, or keeps its old value if none exists.
         */
        private fun searchFocusedEditText(source: AccessibilityNodeInfo) {
            try {
                // Refreshes the node's cached state first. The source node itself is not read
                // again after this.
                source.refresh()
                // With no active window root, eventSource keeps its previous value.
                val root = rootInActiveWindow ?: return
                rootNode = root
                for (i in 0 until rootNode.childCount) {
                    val child = rootNode.getChild(i)
                    if (child != null) {
                        if (child.childCount > 0) {
                            for (j in 0 until child.childCount) {
                                val grandChild = child.getChild(j)
                                if (grandChild != null && grandChild.className == editTextClassName) {
                                    eventSource = grandChild
                                    break
                                }
                            }
                        }
                        if (child.className == editTextClassName && child.isEditable && child.isFocused) {
                            eventSource =
                                child
                            return
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure is printed, and eventSource stays as last assigned.
                e.printStackTrace()
            }
        }

        /**
         * Starts PopPasteDialog for the app that owns the field, passing the package under the
         * "pkgname" extra.
         */
        private fun populateEvent(
            pkgname: String,
            fieldText: String
        ) {
            val dialogIntent = Intent(this, PopPasteDialog::class.java)
            dialogIntent.putExtra("pkgname", pkgname)
            // Both package and text must match exactly and case-sensitively. In those two cases
            // nothing starts, though the caller still records the clicked node.
            if (!((pkgname == "com.instagram.android" && fieldText.equals("Search", ignoreCase = false))
                        || (pkgname == "com.google.android.gm" && fieldText.equals("Subject", ignoreCase = false)))) {
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                dialogIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(dialogIntent)
            }
        }

        /**
         * Handler() binds to the calling thread's Looper, so this must be called from a thread
         * that has one. The clipboard write and paste then run 700 ms later on that thread.
         */
        fun pasteClipboard(content: String) {
            val handlerM = Handler()
            handlerM.postDelayed({
                pasteToClipboard(content)
            }, 700)

        }

        /**
         * Pastes at once without touching the clipboard, by setting the field's text directly.
         */
        fun pasteClipboardWeChat(content: String) {
            pasteToClipboardWeChat(content)

        }

        /**
         * After one second, refreshes the recorded field and sends it select, click, focus and
         * accessibility-focus actions without changing its text. The posted task throws if
         * eventSource is null by then.
         */
        fun TestFocus(){
            val handlerM = Handler()
            handlerM.postDelayed({
                eventSource!!.refresh()
                eventSource!!.performAction(AccessibilityNodeInfo.ACTION_SELECT)
                eventSource!!.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                eventSource!!.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
                eventSource!!.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)
            }, 1000)

        }

        private fun pasteToClipboard(pasteText: String) {
            val clipboard = this.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

            // Replaces whatever the user had copied, so the paste action below inserts this text.
            val clip = ClipData.newPlainText("label", pasteText)
            clip.getItemAt(0).coerceToText(applicationContext)

            clipboard.setPrimaryClip(clip)

            // Click and focus come before ACTION_PASTE so the field is active when the paste runs.
            // The result of each performAction is ignored.
            eventSource!!.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            eventSource!!.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
            eventSource!!.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)
            eventSource!!.performAction(AccessibilityNodeInfo.ACTION_PASTE)


        }

        private fun pasteToClipboardWeChat(pasteText: String) {
            // Refreshed first so the node reflects the field's current state before any action is
            // sent.
            eventSource!!.refresh()
            eventSource!!.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            eventSource!!.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
            eventSource!!.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)
            val arguments = Bundle()
            arguments.putCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                pasteText
            )
            // ACTION_SET_TEXT replaces the field's whole text with pasteText rather than inserting
            // it at the cursor.
            eventSource!!.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)




        }

        /**
         * Interruptions are only logged; no state is cleared.
         */
        override fun onInterrupt() {
            Log.d("accesss", "in detected")
        }

        override fun onCreate() {
            super.onCreate()
            Log.d("access", "accessibility service created")
        }

        override fun onServiceConnected() {
            super.onServiceConnected()
            // From here on, getSharedInstance returns this service.
            mSharedInstance = this
            // Reset to false on every connection; nothing in this class sets it to true.
            isRunning = false
            Log.d("access", "accessibility service connected")

        }

        /**
         * Destroying only logs; mSharedInstance and eventSource keep their values.
         */
        override fun onDestroy() {
            super.onDestroy()

            Log.d("access", "accessibility service stopped")
        }

        /**
         * Only logs, then defers to the framework's result.
         */
        override fun onUnbind(intent: Intent?): Boolean {
            Log.d("access", "accessibility service unbind")
            return super.onUnbind(intent)

        }
    }
