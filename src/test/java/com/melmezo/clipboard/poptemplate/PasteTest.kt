/*
 * Robolectric tests that drive the paste accessibility service with made-up click events on
 * editable fields and check whether it starts the PopPasteDialog activity, and what happens once a
 * note in that dialog is tapped. Each test begins with a fresh service, which is also set as the
 * static shared instance, and with a default SMS package set. Two taps by default, or the stored
 * TapCount, open the dialog when they land close together on a field of a listed app or the
 * default SMS app. openDialogFor adds a category and one note through db, taps twice and builds
 * the dialog from the started intent. The tests then inspect the field the service kept from the
 * click.
 */
package com.melmezo.clipboard.poptemplate

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.melmezo.clipboard.poptemplate.model.category.CategoryModel
import com.melmezo.clipboard.poptemplate.model.notes.NotesModel
import com.melmezo.clipboard.poptemplate.service.PopPasteAccessibilityService
import com.melmezo.clipboard.poptemplate.util.PreferencesHelper
import com.melmezo.clipboard.poptemplate.util.widget.PopPasteDialog.PopPasteDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowTelephony
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PasteTest {
    /**
     * Created anew before each test, so tap counts and captured fields do not carry over between
     * tests.
     */
    private lateinit var service: PopPasteAccessibilityService

    @Before
    fun connectService() {
        service = Robolectric.buildService(PopPasteAccessibilityService::class.java).create().get()
        // Makes code that reaches the service through mSharedInstance act on this same object,
        // whose field and clipboard the tests then inspect.
        PopPasteAccessibilityService.mSharedInstance = service
        // The first test relies on this package opening the dialog, even though it is not one of
        // the listed apps there.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")
    }

    /**
     * Builds an editable EditText node; the text and hint are what let the Gmail subject and
     * Instagram search cases tell themselves apart from ordinary fields.
     */
    private fun field(pkg: String, text: String? = null, hint: String? = null) =
        AccessibilityNodeInfo.obtain().apply {
            className = "android.widget.EditText"
            packageName = pkg
            this.text = text
            hintText = hint
            isEditable = true
        }

    private fun click(node: AccessibilityNodeInfo) {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED)
        event.className = "android.widget.EditText"
        // Attaching the node through the shadow is what lets the service read it back as the
        // event's source.
        Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(node)
        service.onAccessibilityEvent(event)
    }

    /**
     * Taking the next started activity removes it, so null means nothing was started since the
     * last call.
     */
    private fun startedDialog(): Intent? = shadowOf(service).nextStartedActivity

    @Test
    fun tapCountTapsOnAListedAppOrTheDefaultSmsAppOpenThePasteDialog() {
        val node = field("com.whatsapp")
        click(node)
        // One tap is not enough, since the tap count defaults to 2, as RulesTest checks.
        assertNull(startedDialog())
        click(node)
        val intent = startedDialog()!!
        assertEquals(PopPasteDialog::class.java.name, intent.component!!.className)
        assertEquals("com.whatsapp", intent.getStringExtra("pkgname"))

        val sms = field("com.example.sms")
        click(sms)
        click(sms)
        assertEquals("com.example.sms", startedDialog()!!.getStringExtra("pkgname"))

        // With no default SMS app, LINE still opens the dialog, so it counts as a listed app in
        // its own right.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null)
        val line = field("jp.naver.line.android")
        click(line)
        click(line)
        assertEquals("jp.naver.line.android", startedDialog()!!.getStringExtra("pkgname"))
    }

    @Test
    fun slowTapsUnlistedAppsGmailSubjectAndInstagramSearchOpenNothing() {
        val whatsapp = field("com.whatsapp")
        click(whatsapp)
        // Moving the clock 600 ms between taps makes them too far apart to count as one double
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        click(whatsapp)
        assertNull(startedDialog())

        for (node in listOf(
            field("com.example.notes"),
            field("com.google.android.gm", hint = "Subject"),
            field("com.instagram.android", text = "Search")
        )) {
            click(node)
            click(node)
            assertNull(startedDialog())
        }
    }

    @Test
    fun storedTapCountOfThreeNeedsThreeTaps() {
        // The service reads the tap count from the stored TapCount preference, so three taps are
        // needed here.
        PreferencesHelper(RuntimeEnvironment.getApplication()).setIntPreference("TapCount", 3)
        val node = field("org.telegram.messenger")
        click(node)
        click(node)
        assertNull(startedDialog())
        click(node)
        assertEquals("org.telegram.messenger", startedDialog()!!.getStringExtra("pkgname"))
    }

    private fun openDialogFor(pkg: String, content: String): PopPasteDialog {
        db {
            categoryDao().insert2(CategoryModel("Work"))
            // The note's first argument is the category id, here 1.
            notesDao().insert2(NotesModel(1, "Greeting", content))
        }
        val node = field(pkg)
        click(node)
        click(node)
        // Building the dialog from the service's own intent hands it the pkgname extra.
        val dialog = Robolectric.buildActivity(PopPasteDialog::class.java, startedDialog()).setup().get()
        val list = dialog.findViewById<RecyclerView>(R.id.recycler_view_dialog)
        // The adapter is filled in the background, so the list is empty until the query returns.
        waitUntil { list.adapter!!.itemCount == 1 }
        list.measure(0, 0)
        // Without measure and layout, no view holders exist and findViewHolderForAdapterPosition
        // gives null.
        list.layout(0, 0, 1000, 1000)
        return dialog
    }

    /**
     * Reads the service's private eventSource, the node it kept from the last click, which the
     * paste acts on.
     */
    private fun capturedField(): AccessibilityNodeInfo = ReflectionHelpers.getField(service, "eventSource")

    @Test
    fun tappingANotePastesItThroughTheClipboard() {
        val dialog = openDialogFor("com.whatsapp", "See you at five")
        val row = dialog.findViewById<RecyclerView>(R.id.recycler_view_dialog).findViewHolderForAdapterPosition(0)!!
        row.itemView.performClick()
        assertTrue(dialog.isFinishing)
        // Advancing the clock 700 ms lets work posted with a delay after the dialog closes run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))

        val clipboard = service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("See you at five", clipboard.primaryClip!!.getItemAt(0).text)
        // The note reaches the field by going through the clipboard first and then an ACTION_PASTE
        // on the captured node.
        assertTrue(shadowOf(capturedField()).performedActions.contains(AccessibilityNodeInfo.ACTION_PASTE))
    }

    @Test
    fun weChatGetsTheTextSetInsteadOfPasted() {
        val dialog = openDialogFor("com.tencent.mm", "On my way")
        dialog.findViewById<RecyclerView>(R.id.recycler_view_dialog).findViewHolderForAdapterPosition(0)!!
            .itemView.performClick()
        // For WeChat, exactly one ACTION_SET_TEXT is expected, carrying the note text as its
        // argument.
        val setText = shadowOf(capturedField()).performedActionsWithArgs
            .single { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }
        assertEquals("On my way", setText.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
    }

    @Test
    fun longTemplatesShowCutAt200Characters() {
        val dialog = openDialogFor("com.whatsapp", "x".repeat(250))
        val row = dialog.findViewById<RecyclerView>(R.id.recycler_view_dialog).findViewHolderForAdapterPosition(0)!!
        // 250 characters are shown as the first 200 plus "...". The content appears in the view
        // with id text_category_name, and the title in text_notes_content.
        assertEquals("x".repeat(200) + "...", row.itemView.findViewById<TextView>(R.id.text_category_name).text.toString())
        assertEquals("Greeting", row.itemView.findViewById<TextView>(R.id.text_notes_content).text.toString())
    }
}
