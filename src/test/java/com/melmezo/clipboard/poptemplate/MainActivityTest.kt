/*
 * Robolectric tests for MainActivity's own behaviour: the favourites menu, backup export and
 * import behind storage permissions, the id_key upgrade entry, the rule that marks a purchase as
 * premium, and the offer alarm through to its notification. Each test resets the static paid flag
 * first. Background database and file work is checked inside waitUntil, and a check that expects
 * nothing to happen sleeps before it reads.
 */
package com.melmezo.clipboard.poptemplate

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.EditText
import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.Purchase
import com.melmezo.clipboard.poptemplate.model.notes.NotesModel
import com.melmezo.clipboard.poptemplate.service.AlarmReceiver
import com.melmezo.clipboard.poptemplate.service.NotificationService
import com.melmezo.clipboard.poptemplate.service.NotificationUtils
import com.melmezo.clipboard.poptemplate.util.PreferencesHelper
import com.melmezo.clipboard.poptemplate.util.billing.BillingManager
import com.melmezo.clipboard.poptemplate.util.billing.PopPasteBillingListener
import com.melmezo.clipboard.poptemplate.view.notes.NotesAddFragment
import com.melmezo.clipboard.poptemplate.view.notes.NotesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun unpaid() {
        // isPaidUser is static and some tests change it, so it is reset before each test.
        PreferencesHelper.isPaidUser = false
    }

    @Test
    fun favouritesListOnlyFavouriteNotesAndATapOpensTheNoteForEditing() {
        val activity = startApp()
        val work = addCategory("Work")
        db {
            // Work gets two notes, "Fav" built with the long constructor and "Plain" with the
            // short one; only "Fav" should appear in the favourites list.
            notesDao().insert2(NotesModel(null, work, "Fav", "kept", "", true, 1, false))
            notesDao().insert2(NotesModel(work, "Plain", "other"))
        }
        // The click goes through onOptionsItemSelected's favourite branch and opens NotesFragment
        // without a category.
        shadowOf(activity).clickMenuItem(R.id.menu_favorite)
        val favourites = activity.screen() as NotesFragment
        assertEquals(activity.getString(R.string.title_favorite_note), activity.supportActionBar!!.title)
        // A new note needs a category, so the create button is hidden here.
        assertEquals(View.GONE, favourites.requireView().findViewById<View>(R.id.button_create_note).visibility)

        // Tapping the favourite opens NotesAddFragment with that note's title already filled in.
        favourites.row(R.id.recycler_view_note, 0).performClick()
        val edit = activity.screen() as NotesAddFragment
        assertEquals("Fav", edit.requireView().findViewById<EditText>(R.id.edit_note_title).text.toString())
    }

    @Test
    fun exportAsksForStorageThenImportReadsTheBackupBack() {
        val activity = startApp()
        val work = addCategory("Work")
        db { notesDao().insert2(NotesModel(work, "Hi", "Hello there")) }

        shadowOf(activity).clickMenuItem(R.id.menu_export)
        val request = shadowOf(activity).lastRequestedPermission
        // The permission is not granted yet, so the export click only records a request carrying
        // the write code.
        assertEquals(PreferencesHelper.PREF_WRITE_STORAGE_CODE, request.requestCode)
        // Both permissions are granted here so the later import runs straight through
        // withStoragePermission without another request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // The permission answer is delivered by hand; the write code makes backup export.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val file = File(Environment.getExternalStorageDirectory(), PreferencesHelper.PREF_BACKUP_FILE_NAME)
        // The asynchronous export counts as finished once the file has exactly two lines and the
        // second ends with "]".
        waitUntil { file.exists() && file.readLines().let { it.size == 2 && it[1].endsWith("]") } }

        // Notes and categories are wiped, so the assertions below hold only if the import restores
        // both, the default category included.
        db {
            notesDao().deleteSome(notesDao().getAllNotes())
            categoryDao().deleteAll()
        }
        shadowOf(activity).clickMenuItem(R.id.menu_import)
        // The restored note must match the exported title and content exactly.
        waitUntil { db { notesDao().getAllNotes() }.map { it.title to it.content } == listOf("Hi" to "Hello there") }
        assertEquals(listOf("Quick Replies", "Work"), db { categoryDao().getAll() }.map { it.nama })
    }

    /**
     * Counts "billing" log lines that mention "cancelled"; each id_key intent is expected to add
     * one.
     */
    private fun cancelledFlows() = ShadowLog.getLogsForTag("billing").count { it.msg.contains("cancelled") }

    @Test
    fun idKey15000OpensThePurchaseFlowAndTheUserStaysUnpaid() {
        startApp()
        // A plain start carries no id_key and starts no purchase flow.
        assertEquals(0, cancelledFlows())
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("id_key", 15000)).setup()
        // The code arriving with the starting intent goes through onCreate; the next one goes
        // through onNewIntent.
        assertEquals(1, cancelledFlows())
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("id_key", 15000))
        assertEquals(2, cancelledFlows())
        // The flow ends without a purchase, so the user stays unpaid.
        assertFalse(PreferencesHelper.isPaidUser)
    }

    /**
     * A purchase with only a productId in its JSON and an empty signature.
     */
    private fun purchase(sku: String) = Purchase("{\"productId\":\"$sku\"}", "")

    @Test
    fun onlyAnOkPurchaseOfThePremiumSkuMarksTheUserPaid() {
        val manager = BillingManager(startApp(), PopPasteBillingListener())
        manager.onPurchasesUpdated(BillingResponse.OK, mutableListOf(purchase("another_sku")))
        // An OK result for another SKU and a cancelled result for the premium SKU both leave the
        // user unpaid.
        manager.onPurchasesUpdated(BillingResponse.USER_CANCELED, mutableListOf(purchase(PreferencesHelper.PREF_APP_SKU)))
        assertFalse(PreferencesHelper.isPaidUser)
        // Only an OK result carrying PREF_APP_SKU sets isPaidUser.
        manager.onPurchasesUpdated(BillingResponse.OK, mutableListOf(purchase(PreferencesHelper.PREF_APP_SKU)))
        assertTrue(PreferencesHelper.isPaidUser)
    }

    @Test
    fun theOfferAlarmPostsANotificationThatOpensTheUpgrade() {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // A paid start schedules nothing; the unpaid start afterwards schedules exactly one alarm
        // that repeats every 60000 ms.
        PreferencesHelper.isPaidUser = true
        val activity = startApp()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        PreferencesHelper.isPaidUser = false
        startApp()
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(60000L, alarm.interval)

        // Firing the alarm reaches AlarmReceiver, which starts NotificationService with the
        // alarm's timestamp.
        alarms.fireAlarm(alarm)
        waitUntil { true }
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(NotificationService::class.java.name, serviceIntent.component!!.className)
        // The service is built with the recorded intent and given one start command so it posts
        // the offer notification.
        Robolectric.buildService(NotificationService::class.java, serviceIntent).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitUntil { notifications.allNotifications.size == 1 }
        val offer = notifications.allNotifications[0]
        assertTrue(shadowOf(offer).contentTitle.contains("Year-End Special Offer"))
        // The notification's content intent reopens MainActivity with id_key 15000, which
        // handleUpgrade turns into the purchase flow.
        val open = shadowOf(offer.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(15000, open.getIntExtra("id_key", 0))

        // Called directly with 1 as the last argument, a first argument of 0 leaves one alarm
        // scheduled and a first argument of 1 clears them all.
        NotificationUtils().setNotification(0, activity, 1)
        assertEquals(1, alarms.scheduledAlarms.size)
        NotificationUtils().setNotification(1, activity, 1)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun noOfferNotificationWithoutATimestamp() {
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // An intent with no timestamp makes the receiver forward 0, and the service then posts
        // nothing.
        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java))
        Robolectric.buildService(NotificationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Nothing is expected to appear, so a fixed sleep replaces waiting on a condition.
        Thread.sleep(300)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
