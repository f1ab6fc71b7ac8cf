/*
 * Robolectric tests for the notes screens, each starting unpaid with one user category, Work,
 * whose id is kept in work. The helpers insert notes, read a category's notes in stored order,
 * open Work from the home list and fill and save the editor. The tests cover adding, editing, the
 * free note limit, favourite and copy, deleting, moving within one category, and the favourites
 * screen's up arrow; waitUntil covers the background writes.
 */
package com.melmezo.clipboard.poptemplate

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.ActionBar
import androidx.appcompat.view.menu.MenuBuilder
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.melmezo.clipboard.poptemplate.model.notes.NotesModel
import com.melmezo.clipboard.poptemplate.util.PreferencesHelper
import com.melmezo.clipboard.poptemplate.view.favorite.FavoriteFragment
import com.melmezo.clipboard.poptemplate.view.home.HomeFragment
import com.melmezo.clipboard.poptemplate.view.notes.NotesAddFragment
import com.melmezo.clipboard.poptemplate.view.notes.NotesAdapter
import com.melmezo.clipboard.poptemplate.view.notes.NotesFragment
import com.melmezo.clipboard.poptemplate.viewModel.NotesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    private lateinit var activity: MainActivity
    /**
     * Holds the id that addCategory returns for Work in each test's setup.
     */
    private var work = 0L

    @Before
    fun startWithACategory() {
        // Resets the static paid flag before anything else, so the free note limit applies.
        PreferencesHelper.isPaidUser = false
        activity = startApp()
        work = addCategory("Work")
    }

    /**
     * Inserts a note whose content is the title plus " text" and passes the insert result to
     * afterinsert; for example, note("Old") stores content "Old text".
     */
    private fun note(title: String, category: Long = work) =
        db { notesDao().insert2(NotesModel(category, title, "$title text")).also { notesDao().afterinsert(it) } }

    private fun notesOf(category: Long = work) = db { notesDao().getNotesList(category) }

    /**
     * Work is the only user category, so it is row 0 on the home screen; a positive count is
     * passed through to row for the notes list.
     */
    private fun openWork(count: Int = 0): NotesFragment {
        (activity.screen() as HomeFragment).row(R.id.recycler_view_home, 0).performClick()
        val list = activity.screen() as NotesFragment
        if (count > 0) list.row(R.id.recycler_view_note, 0, count)
        return list
    }

    /**
     * Fills the editor on screen and presses save, which writes in the background and navigates
     * up.
     */
    private fun fillAndSave(title: String, content: String) {
        val view = (activity.screen() as NotesAddFragment).requireView()
        view.findViewById<EditText>(R.id.edit_note_title).setText(title)
        view.findViewById<EditText>(R.id.edit_note_content).setText(content)
        view.findViewById<View>(R.id.button_save_note).performClick()
    }

    @Test
    fun addingANoteFromACategoryStoresAndListsIt() {
        val list = openWork()
        list.requireView().findViewById<View>(R.id.button_create_note).performClick()
        fillAndSave("Thanks", "Thank you!")
        waitUntil { notesOf().map { it.title to it.content } == listOf("Thanks" to "Thank you!") }
        // After save the screen is already back on the notes list, even before the write lands.
        assertTrue(activity.screen() is NotesFragment)
        list.row(R.id.recycler_view_note, 0)
    }

    @Test
    fun theHomeFabNoteGoesIntoTheFirstListedCategory() {
        // "Later" is added after Work, and the note from the home FAB still lands in Work, the
        // first listed category.
        addCategory("Later")
        val home = activity.screen() as HomeFragment
        home.row(R.id.recycler_view_home, 0, count = 2)
        home.requireView().findViewById<View>(R.id.fab_notes).performClick()
        fillAndSave("Hi", "Hello")
        waitUntil { notesOf().map { it.title } == listOf("Hi") }
    }

    @Test
    fun tappingANoteEditsIt() {
        note("Old")
        openWork(1).row(R.id.recycler_view_note, 0).performClick()
        val edit = (activity.screen() as NotesAddFragment).requireView()
        // The editor opens with the stored content, built by the helper as "Old text".
        assertEquals("Old text", edit.findViewById<EditText>(R.id.edit_note_content).text.toString())
        fillAndSave("New", "New text")
        // Saving in edit mode changes the existing note, so Work still holds exactly one note.
        waitUntil { notesOf().map { it.title to it.content } == listOf("New" to "New text") }
    }

    @Test
    fun pastTheFreeNoteLimitTheUpgradeOpens() {
        // Inserting NOTES_LIMIT + 1 notes goes past the free limit, so the create button shows a
        // toast and sends the upgrade intent instead of opening the editor.
        repeat(PreferencesHelper.NOTES_LIMIT + 1) { note("n$it") }
        val list = openWork(PreferencesHelper.NOTES_LIMIT + 1)
        list.requireView().findViewById<View>(R.id.button_create_note).performClick()
        assertEquals(activity.getString(R.string.label_free_only_five), ShadowToast.getTextOfLatestToast())
        val upgrade = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, upgrade.component!!.className)
        assertEquals(15000, upgrade.getIntExtra("id_key", 0))
        assertTrue(activity.screen() is NotesFragment)
    }

    @Test
    fun theStarTogglesFavouriteAndTheCopyIconFillsTheClipboard() {
        note("Greeting")
        val row = openWork(1).row(R.id.recycler_view_note, 0)
        row.findViewById<View>(R.id.image_note_fav).performClick()
        // The star toggles the stored favourite flag in the background.
        waitUntil { notesOf().single().favorite }
        // The copy icon puts the note's content on the system clipboard.
        row.findViewById<View>(R.id.image_icon_category).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Greeting text", clipboard.primaryClip!!.getItemAt(0).text)
    }

    private fun action(list: NotesFragment, id: Int) = (list.actionMode!!.menu as MenuBuilder).performIdentifierAction(id, 0)

    @Test
    fun deleteRemovesOneOrSeveral() {
        note("a"); note("b"); note("c")
        val list = openWork(3)
        // A selection closed without an action is not deleted with the next one.
        list.row(R.id.recycler_view_note, 1, 3).performLongClick()
        list.actionMode!!.finish()
        list.row(R.id.recycler_view_note, 0, 3).performLongClick()
        // Only "a", the row selected last, is deleted; the earlier selection of "b" was dropped
        // when its action mode closed.
        action(list, R.id.menu_delete_category)
        waitUntil { notesOf().map { it.title } == listOf("b", "c") }

        list.row(R.id.recycler_view_note, 0, 2).performLongClick()
        // Tapping a second row adds it to the selection, and with two rows selected the edit item
        // is hidden.
        list.row(R.id.recycler_view_note, 1, 2).performClick()
        assertFalse(list.actionMode!!.menu.findItem(R.id.menu_edit_category).isVisible)
        action(list, R.id.menu_delete_category)
        waitUntil { notesOf().isEmpty() }
    }

    @Test
    fun moveDownAndUpSwapOrdWithinTheCategoryOnly() {
        val list = openWork()
        val other = addCategory("Other")
        // The three inserts alternate categories, so the ords are 1, 2 and 3 across categories;
        // Work holds 1 and 3 and Other holds 2.
        note("first"); note("elsewhere", other); note("second")
        // Each move rebuilds the list, and a move reads the ord of the row pressed: wait until the list shows the stored order.
        fun listed(vararg titles: String) = waitUntil {
            val adapter = list.requireView().findViewById<RecyclerView>(R.id.recycler_view_note).adapter as NotesAdapter
            (0 until adapter.itemCount).map { adapter.getModel(it).title } == titles.toList()
        }
        listed("first", "second")
        // Only a note of the same category is a neighbour: "first" is at 1, "second" at 3, "elsewhere" at 2.
        val viewModel = ViewModelProviders.of(list).get(NotesViewModel::class.java)
        // Traced: "first" (ord 1) cannot move up but can move down; "second" (ord 3) can move up
        // but not down; "elsewhere" (ord 2) cannot move down, and it does not count as a neighbour
        // for Work's notes.
        assertEquals(listOf(0, 1, 1, 0, 0), listOf(viewModel.isAllowUp(1, work), viewModel.isAllowDown(1, work),
            viewModel.isAllowUp(3, work), viewModel.isAllowDown(3, work), viewModel.isAllowDown(2, other)))
        list.row(R.id.recycler_view_note, 0, 2).performLongClick()
        // Moving "first" down swaps it with "second", skipping ord 2, so the note in Other keeps
        // ord 2.
        action(list, R.id.menu_orderdown_category)
        waitUntil { notesOf().map { it.title } == listOf("second", "first") }
        listed("second", "first")
        assertEquals(2, notesOf(other).single().ord)

        list.row(R.id.recycler_view_note, 1, 2).performLongClick()
        // Moving "first" up from row 1 swaps the ords back.
        action(list, R.id.menu_orderup_category)
        waitUntil { notesOf().map { it.title } == listOf("first", "second") }

        // The last note has no next one and keeps its ord.
        listed("first", "second")
        list.row(R.id.recycler_view_note, 1, 2).performLongClick()
        action(list, R.id.menu_orderdown_category)
        Thread.sleep(300)
        // Both ords are unchanged: "first" still has 1 and "second" still has 3.
        assertEquals(listOf("first" to 1, "second" to 3), notesOf().map { it.title to it.ord })
    }

    @Test
    fun theFavouriteScreenOpensWithAnUpArrow() {
        // Navigating straight to the favourite destination shows the up arrow because that
        // destination is not the graph's start.
        NavHostFragment.findNavController(activity.screen()).navigate(R.id.favoriteFragment)
        assertTrue(activity.screen() is FavoriteFragment)
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }
}
