/*
 * Robolectric tests for the home screen's category list. Each test resets the user to unpaid,
 * starts the app and drives the HomeFragment through its FAB, rows and contextual action mode,
 * then checks the stored categories, the upgrade intent, the accessibility switch and the
 * clipboard monitor service. Database writes run off the main thread, so checks on stored data sit
 * inside waitUntil, and checks that expect no change sleep briefly before reading. The small
 * helpers wrap the view lookups, the dialog lookups and the action-mode lookups that the tests
 * share.
 */
package com.melmezo.clipboard.poptemplate

import android.app.Activity
import android.content.ComponentName
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.Purchase
import com.melmezo.clipboard.poptemplate.service.ClipboardMonitorService
import com.melmezo.clipboard.poptemplate.service.PopPasteAccessibilityService
import com.melmezo.clipboard.poptemplate.util.PreferencesHelper
import com.melmezo.clipboard.poptemplate.util.billing.BillingManager
import com.melmezo.clipboard.poptemplate.util.billing.PopPasteBillingListener
import com.melmezo.clipboard.poptemplate.view.home.HomeAdapter
import com.melmezo.clipboard.poptemplate.view.home.HomeFragment
import com.melmezo.clipboard.poptemplate.view.notes.NotesFragment
import com.melmezo.clipboard.poptemplate.viewModel.HomeViewModel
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var activity: MainActivity
    private lateinit var home: HomeFragment

    @Before
    fun unpaid() {
        // isPaidUser is shared static state, and one test here makes the user paid, so each test
        // resets it to keep the free limits in force.
        PreferencesHelper.isPaidUser = false
    }

    private fun start() {
        activity = startApp()
        // The start destination is expected to be the HomeFragment; the cast fails the test
        // otherwise.
        home = activity.screen() as HomeFragment
    }

    private fun click(id: Int) = home.requireView().findViewById<View>(id).performClick()

    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Types into the latest dialog's input field and presses its positive button, as a user would.
     */
    private fun answer(text: String) {
        val dialog = dialog()
        dialog.getInputField().setText(text)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
    }

    /**
     * Names come back in stored order, which starts with the default "Quick Replies" category.
     */
    private fun names() = db { categoryDao().getAll() }.map { it.nama }

    /**
     * actionMode!! needs a selection that was opened with a long press first.
     */
    private fun action(id: Int) = (home.actionMode!!.menu as MenuBuilder).performIdentifierAction(id, 0)

    @Test
    fun addingACategoryThroughTheFabMenuStoresAndListsIt() {
        start()
        click(R.id.fab_category)
        answer("Work")
        // Row 0 shows "Work" while the stored list begins with "Quick Replies", so the default
        // category is not one of these rows.
        val row = home.row(R.id.recycler_view_home, 0)
        assertEquals("Work", row.findViewById<TextView>(R.id.text_notes_content).text.toString())
        assertEquals(listOf("Quick Replies", "Work"), names())
    }

    @Test
    fun quickRepliesInAnyCaseIsRefused() {
        start()
        click(R.id.fab_category)
        // Different letter case still matches the reserved name and is refused; with no change to
        // wait for, the test sleeps and then reads.
        answer("QUICK replies")
        Thread.sleep(300)
        assertEquals(listOf("Quick Replies"), names())
    }

    @Test
    fun pastTheFreeLimitTheUpgradeOpensUntilThePremiumPurchase() {
        start()
        // With A, B and the default stored, the next FAB press gets a toast, an intent to
        // MainActivity with id_key 15000 and no new dialog.
        addCategory("A")
        addCategory("B")
        home.row(R.id.recycler_view_home, 0, count = 2)
        val before = ShadowDialog.getShownDialogs().size
        click(R.id.fab_category)
        assertEquals(activity.getString(R.string.label_free_only_three), ShadowToast.getTextOfLatestToast())
        val upgrade = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, upgrade.component!!.className)
        assertEquals(15000, upgrade.getIntExtra("id_key", 0))
        assertEquals(before, ShadowDialog.getShownDialogs().size)

        // An OK purchase of the premium SKU, fed through a separate BillingManager, marks the user
        // paid, so the same FAB press now opens the input dialog and stores "C".
        BillingManager(activity, PopPasteBillingListener()).onPurchasesUpdated(
            BillingResponse.OK, mutableListOf(Purchase("{\"productId\":\"${PreferencesHelper.PREF_APP_SKU}\"}", "")))
        click(R.id.fab_category)
        answer("C")
        waitUntil { names().contains("C") }
    }

    @Test
    fun longPressSelectsAndEditRenames() {
        start()
        addCategory("Work")
        home.row(R.id.recycler_view_home, 0).performLongClick()
        // A long press turns on multi-select and opens the action mode that action() uses.
        assertTrue(home.multiSelect)
        action(R.id.menu_edit_category)
        // The edit dialog opens with the selected category's current name already filled in.
        assertEquals("Work", dialog().getInputField().text.toString())
        answer("Office")
        waitUntil { names() == listOf("Quick Replies", "Office") }
    }

    @Test
    fun deleteRemovesOneOrSeveralAndTwoSelectedHideEditAndMove() {
        start()
        addCategory("A")
        addCategory("B")
        addCategory("C")
        // A selection closed without an action is not deleted with the next one.
        home.row(R.id.recycler_view_home, 1, count = 3).performLongClick()
        home.actionMode!!.finish()
        home.row(R.id.recycler_view_home, 0, count = 3).performLongClick()
        action(R.id.menu_delete_category)
        // Only A, the row selected last, is deleted; the earlier selection of B was dropped when
        // its action mode closed.
        waitUntil { names() == listOf("Quick Replies", "B", "C") }

        home.row(R.id.recycler_view_home, 0, count = 2).performLongClick()
        // A plain tap during multi-select adds the second row, and with two rows selected the edit
        // and move items are hidden.
        home.row(R.id.recycler_view_home, 1, count = 2).performClick()
        val menu = home.actionMode!!.menu
        for (id in listOf(R.id.menu_edit_category, R.id.menu_orderup_category, R.id.menu_orderdown_category)) {
            assertFalse(menu.findItem(id).isVisible)
        }
        action(R.id.menu_delete_category)
        waitUntil { names() == listOf("Quick Replies") }
    }

    @Test
    fun moveDownAndUpSwapTheStoredOrdWithTheNeighbour() {
        start()
        click(R.id.fab_category)
        answer("A")
        home.row(R.id.recycler_view_home, 0, count = 1)
        click(R.id.fab_category)
        answer("B")
        home.row(R.id.recycler_view_home, 0, count = 2)
        // drop(1) skips the default category, and the two ids that remain are those of A and B.
        val (a, b) = db { categoryDao().getAll() }.drop(1).map { it.id!! }
        fun ords() = db { categoryDao().getAll() }.associate { it.id to it.ord }
        // A new category's ord equals its id, and the default keeps ord 1; for example, ids 2 and
        // 3 give ords 2 and 3.
        assertEquals(mapOf(1L to 1, a to a.toInt(), b to b.toInt()), ords())
        val viewModel = ViewModelProviders.of(home).get(HomeViewModel::class.java)
        // The default has nothing above it (0), A has B below it (1) and B, the last one, has
        // nothing below it (0).
        assertEquals(listOf(0, 1, 0), listOf(viewModel.isAllowUp(1), viewModel.isAllowDown(a.toInt()), viewModel.isAllowDown(b.toInt())))
        // The move rebuilds the list; the next move reads the row's ord from the list, so wait until it shows the new one.
        fun listedOrd(index: Int) = (home.requireView().findViewById<RecyclerView>(R.id.recycler_view_home).adapter as HomeAdapter)
            .run { if (itemCount == 2) getModel(index).ord else null }
        home.row(R.id.recycler_view_home, 0, count = 2).performLongClick()
        action(R.id.menu_orderdown_category)
        // Moving A down exchanges the two ords, so with ids 2 and 3 the stored map becomes 1→1,
        // 2→3, 3→2; the wait also holds until the rebuilt list's first row carries ord b.
        waitUntil { ords() == mapOf(1L to 1, a to b.toInt(), b to a.toInt()) && listedOrd(0) == b.toInt() }

        home.row(R.id.recycler_view_home, 0, count = 2).performLongClick()
        action(R.id.menu_orderup_category)
        // Moving the first row up exchanges the ords again and restores the map of ords equal to
        // ids.
        waitUntil { ords() == mapOf(1L to 1, a to a.toInt(), b to b.toInt()) && listedOrd(1) == b.toInt() }

        // The last category has no next one and keeps its ord.
        home.row(R.id.recycler_view_home, 1, count = 2).performLongClick()
        action(R.id.menu_orderdown_category)
        // No change is expected, so a fixed sleep stands in for waiting on a condition.
        Thread.sleep(300)
        assertEquals(mapOf(1L to 1, a to a.toInt(), b to b.toInt()), ords())
    }

    @Test
    fun tappingACategoryOpensItsEmptyNotesList() {
        start()
        addCategory("Work")
        home.row(R.id.recycler_view_home, 0).performClick()
        // Tapping a row opens the NotesFragment with the category name as the title and, for a
        // category without notes, the empty layout shown.
        val notes = activity.screen() as NotesFragment
        assertEquals("Work", activity.supportActionBar!!.title)
        waitUntil { notes.requireView().findViewById<View>(R.id.empty_layout).visibility == View.VISIBLE }
    }

    @Test
    fun theSwitchShowsTheServiceStateAndOpensThePermissionDialog() {
        start()
        val switch = home.requireView().findViewById<Switch>(R.id.switch1)
        // Robolectric starts with no accessibility service enabled, so the switch starts off.
        assertFalse(switch.isChecked)

        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Turning accessibility on and listing this service's flattened component name in the
        // secure settings is what setupActivationSwitch reads to turn the switch on and set
        // enableService.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(activity, PopPasteAccessibilityService::class.java).flattenToString())
        home.setupActivationSwitch()
        assertTrue(switch.isChecked)
        assertTrue(PopPasteAccessibilityService.enableService)

        // Clicking the switch opens an explanation dialog, and its positive button starts the
        // accessibility settings for a result.
        switch.performClick()
        val message = dialog().findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message)
        assertEquals(activity.getString(R.string.label_setting_default), message.text.toString())
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.action)
        // Back from the settings, the switch shows what was chosen there.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0)
        // Delivering the settings result makes the fragment read the settings again; accessibility
        // is now off, so the switch turns off.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertFalse(switch.isChecked)

        // Overwriting Build.MANUFACTURER through reflection makes the next click show the
        // manufacturer-specific message resource instead of the default one.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        switch.performClick()
        val xiaomi = dialog().findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message)
        assertEquals(activity.getString(R.string.label_setting_xiaomi), xiaomi.text.toString())
    }

    @Test
    fun activeFirstStartsTheClipboardMonitor() {
        start()
        home.activeFirst()
        // Robolectric only records the started service, so isRunning stays false until the service
        // is actually created.
        assertEquals(ClipboardMonitorService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertFalse(ClipboardMonitorService.isRunning())
        val service = Robolectric.buildService(ClipboardMonitorService::class.java).create()
        // The static flag goes true in onCreate and false again in onDestroy.
        assertTrue(ClipboardMonitorService.isRunning())
        service.destroy()
        assertFalse(ClipboardMonitorService.isRunning())
    }
}
