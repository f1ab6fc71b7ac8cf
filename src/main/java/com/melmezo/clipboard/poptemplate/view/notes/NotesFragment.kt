/*
 * Shows the notes of one category, or all favorite notes, and routes each row tap back here
 * through NotesViewHolderClickListener. onCreateView reads the arguments first, then binds views,
 * builds a fresh NotesAdapter and observes a list from NotesViewModel that fills that adapter. A
 * long click opens an action mode for selecting several notes; multiSelect and actionMode are the
 * state shared between the click handlers and ActionModeCallback. Database writes are started with
 * Rx on the io scheduler and nothing waits for them to finish, so the screen changes only through
 * the observed lists, a row refresh or a rebuilt list.
 */
package com.melmezo.clipboard.poptemplate.view.notes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melmezo.clipboard.poptemplate.MainActivity
import com.melmezo.clipboard.poptemplate.PopPaste
import com.melmezo.clipboard.poptemplate.R
import com.melmezo.clipboard.poptemplate.model.category.CategoryModel
import com.melmezo.clipboard.poptemplate.model.notes.NotesModel
import com.melmezo.clipboard.poptemplate.util.PreferencesHelper
import com.melmezo.clipboard.poptemplate.viewModel.NotesViewModel
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class NotesFragment : Fragment(), NotesViewHolderClickListener {

    private lateinit var viewModel: NotesViewModel
    private lateinit var notesAdapter: NotesAdapter
    private lateinit var recyclerViewNote: RecyclerView
    private lateinit var buttonNewNote: Button
    /**
     * Set only when action is "noteList"; being lateinit, reading it in favorites mode throws.
     */
    private lateinit var category: CategoryModel

    /**
     * Assigned at the end of onCreateView; onClipClick dereferences it with !!, so clicks must
     * come after that.
     */
    private var myClipboard: ClipboardManager? = null
    private lateinit var myClip: ClipData

    /**
     * Non-null only while the selection action mode is open;
     * ActionModeCallback.onDestroyActionMode sets it back to null.
     */
    var actionMode: ActionMode? = null
    /**
     * Decides what a click means: false opens the note for editing, true toggles its selection.
     */
    var multiSelect = false

    /**
     * Filled from the "action" argument; "noteList" means a category's list, any other value means
     * the favorites list.
     */
    private var action = ""
    private val NOTELIST = "noteList"

    private lateinit var emptyLayout: LinearLayout

    /**
     * Filled by the injection call in onCreateView and read in goToNoteAddFragment for the
     * paid-user check.
     */
    @Inject
    lateinit var mPrefHelper: PreferencesHelper

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.notes_fragment, container, false)
        // The order matters: handleBundle sets action and category before the toolbar, menu and
        // observer read them, and bindView must come before setupNotesList uses recyclerViewNote.
        PopPaste.popPasteComponent.inject(this)
        handleBundle()
        setHasOptionsMenu(true)
        bindView(rootView)
        setupToolbar()
        setupNotesList()
        setupViewModel()
        setupView()
        myClipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return rootView
    }

    /**
     * The first long click enters selection mode with that note selected; later long clicks only
     * toggle, like plain clicks.
     */
    override fun onLongClick(index: Int) {
        if (!multiSelect) {
            multiSelect = true
            // A new selection starts empty: an action mode closed without an action leaves its
            // notes in the selected list.
            notesAdapter.getSelectedModel()!!.clear()
            notesAdapter.selectModel(index)
            // startSupportActionMode needs the hosting activity to be an AppCompatActivity, or the
            // cast throws.
            actionMode = (activity as AppCompatActivity).startSupportActionMode(
                ActionModeCallback()
            )
        } else {
            toggleSelection(index)
        }
    }

    override fun onClick(index: Int) {
        if (!multiSelect) {
            goToNoteEditFragment(notesAdapter.getModel(index))
        } else {
            toggleSelection(index)
        }
    }

    /**
     * Copies the note's content as plain text with the label "label", replacing whatever the
     * clipboard held.
     */
    override fun onClipClick(index: Int) {
        var notesModel = notesAdapter.getModel(index)
        val clip = ClipData.newPlainText("label", notesModel.content)
        myClipboard!!.setPrimaryClip(clip)

        Toast.makeText(context, "Copied to clipboard !", Toast.LENGTH_SHORT)
            .show()
    }

    override fun onFavClick(index: Int) {
        var notesModel = notesAdapter.getModel(index)
        // The adapter's own model object is flipped in place, so the row can be redrawn at once
        // without waiting for the observer.
        notesModel.favorite = !notesModel.favorite
        toggleFavorite(notesModel)
        updateNote(notesModel)
        notesAdapter.notifyItemChanged(index)
    }

    private fun handleBundle() {
        // A missing "action" argument throws through !!; in category mode a missing "category"
        // argument throws too.
        action = arguments?.getString("action")!!
        if (action == NOTELIST) {
            category = arguments?.getParcelable<CategoryModel>("category")!!
        }
    }

    /**
     * Keeps the action menu in step with the selection count. With two notes selected, edit and
     * both order items are hidden, since they act on a single note; deselecting one leaves a count
     * of 1 and shows them again. Deselecting the last one closes the action mode.
     */
    private fun toggleSelection(index: Int) {
        notesAdapter.toggleModelSelection(index)
        val count: Int = notesAdapter.getSelectedModel()!!.size
        if (count == 0) {
            actionMode!!.finish()
        } else {
            if (count > 1) {

                actionMode?.menu?.findItem(R.id.menu_edit_category)?.setVisible(false)
                actionMode?.menu?.findItem(R.id.menu_orderdown_category)?.setVisible(false)
                actionMode?.menu?.findItem(R.id.menu_orderup_category)?.setVisible(false)
            } else {

                actionMode?.menu?.findItem(R.id.menu_edit_category)?.setVisible(true)
                actionMode?.menu?.findItem(R.id.menu_orderdown_category)?.setVisible(true)
                actionMode?.menu?.findItem(R.id.menu_orderup_category)?.setVisible(true)
            }
        }
    }

    /**
     * Receives the action mode's menu events and resets the selection state when the mode closes.
     */
    inner class ActionModeCallback : ActionMode.Callback {
        /**
         * Starts true and is only ever set to true, so every close of the action mode resets the
         * adapter.
         */
        private var shouldResetRecyclerView = true
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode?.menuInflater?.inflate(R.menu.action_home_menu, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Returning false reports that the menu was not changed here; toggleSelection changes
            // item visibility directly instead.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.menu_orderdown_category -> {
                    actionMode!!.finish()
                    var selectedNotesModel = notesAdapter.getSelectedModel()
                    // Order items are visible only while exactly one note is selected, so the
                    // first element is that note.
                    var notes = selectedNotesModel!!.get(0)
                    // The reorder write runs on the io thread while the list is rebuilt at once,
                    // so the rebuilt observer picks up the new order when the write lands.
                    OrderNotes(notes, 1)
                    // The list is rebuilt in full here, with a new adapter and observer, so the
                    // new order shows without waiting on the old observer.
                    setupToolbar()
                    setupNotesList()
                    setupViewModel()
                    setupView()
                }
                R.id.menu_orderup_category -> {
                    actionMode!!.finish()
                    var selectedNotesModel = notesAdapter.getSelectedModel()
                    var notes = selectedNotesModel!!.get(0)
                    OrderNotes(notes, 2)
                    setupToolbar()
                    setupNotesList()
                    setupViewModel()
                    setupView()
                }
                R.id.menu_edit_category -> {
                    actionMode!!.finish()
                    var selectedNotesModel = notesAdapter.getSelectedModel()

                    var notes = selectedNotesModel!!.get(0)
                    // Navigates with the single selected note, the same as a plain click outside
                    // selection mode.
                    goToNoteEditFragment(notes)
                }
                R.id.menu_delete_category -> {
                    var selectedNotesModel = notesAdapter.getSelectedModel()
                    // One note goes through deleteNote and several through the batch deleteNotes.
                    if (selectedNotesModel!!.size < 2) {
                        deleteNote(selectedNotesModel.get(0))
                        notesAdapter.getSelectedModel()!!.clear()
                    } else {
                        // toList hands the background job its own copy, so clearing the selected
                        // list on the next line does not empty what is being deleted.
                        deleteNotes(selectedNotesModel.toList())
                        notesAdapter.getSelectedModel()!!.clear()
                    }
                    Toast.makeText(activity, "Template(s) deleted ", Toast.LENGTH_LONG).show()

                    actionMode!!.finish()
                }
            }
            return false
        }

        /**
         * Resetting multiSelect here makes the next click open a note again, however the mode was
         * closed (menu action, back or an empty selection).
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            if (shouldResetRecyclerView) {
                notesAdapter.resetModel()
            }
            multiSelect = false
            actionMode = null
            shouldResetRecyclerView = true
        }
    }

    /**
     * Each call makes a new adapter bound to this fragment, so setupViewModel has to run after it
     * to feed the new adapter.
     */
    private fun setupNotesList() {

        val layoutManager = LinearLayoutManager(activity)
        notesAdapter =
            NotesAdapter(
                this
            )
        // The divider is added once; rebuilding the list after a reorder keeps the same one.
        if (recyclerViewNote.itemDecorationCount == 0) recyclerViewNote.addItemDecoration(
            DividerItemDecoration(
                activity,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerViewNote.layoutManager = layoutManager
        recyclerViewNote.adapter = notesAdapter
        notesAdapter.notifyDataSetChanged()
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_notes_menu, menu)
        // In favorites mode there is no category to add a note to, so the add item is hidden.
        if (action != NOTELIST) {
            var  item = menu.findItem(R.id.menu_add_notes)
            item.setVisible(false)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add_notes -> {
                goToNoteAddFragment()
            }
        }
        // The superclass call runs after the add item is handled, and its result is what gets
        // returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProviders returns the same NotesViewModel instance for this fragment, the one
        // setupViewModel already observed.
        viewModel = ViewModelProviders.of(this).get(NotesViewModel::class.java)
    }

    private fun bindView(rootView: View) {
        buttonNewNote = rootView.findViewById(R.id.button_create_note)
        recyclerViewNote = rootView.findViewById(R.id.recycler_view_note)
        emptyLayout = rootView.findViewById(R.id.empty_layout)

    }

    private fun setupView() {
        buttonNewNote.setOnClickListener {
            goToNoteAddFragment()
        }
        if (action != NOTELIST) buttonNewNote.visibility = View.GONE

    }

    private fun goToNoteAddFragment() {
        if (!mPrefHelper.companion.isPaidUser) {
            // free users have a note limit
            val displayedNote = notesAdapter.itemCount

            if (displayedNote > mPrefHelper.companion.NOTES_LIMIT) {

                Toast.makeText(
                    context,
                    getString(R.string.label_free_only_five),
                    Toast.LENGTH_LONG
                ).show()

                // Instead of the add screen, MainActivity is started with CLEAR_TOP and an
                // "id_key" extra, and this method returns.
                val intent = Intent(context, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtra("id_key", 15000)
                startActivity(intent)
                return
            }

        }


        val bundle = Bundle()
        // Only a category's list gets here: in favorites mode the add menu item and buttonNewNote
        // are hidden, since a new note needs a category.
        bundle.putParcelable("category", category)
        // The add screen is the same destination as edit; the "action" value tells it which mode
        // to use.
        bundle.putString("action", "add")

        NavHostFragment.findNavController(this)
            .navigate(R.id.action_notesFragment_to_notesAddFragment, bundle)
    }

    private fun goToNoteEditFragment(notes: NotesModel) {
        val bundle = Bundle()
        // Edit uses the same navigation action as add, told apart by "action" and by the "notes"
        // parcelable.
        bundle.putString("action", "edit")
        // In favorites mode category is never set; editing needs only the note.
        if (::category.isInitialized) bundle.putParcelable("category", category)
        bundle.putParcelable("notes", notes)

        NavHostFragment.findNavController(this)
            .navigate(R.id.action_notesFragment_to_notesAddFragment, bundle)
    }

    /**
     * A category list is titled with the category's nama, the favorites list with a string
     * resource.
     */
    private fun setupToolbar() {
        if (action == NOTELIST) {
            (activity as AppCompatActivity).supportActionBar?.setTitle(category.nama)
        } else {
            (activity as AppCompatActivity).supportActionBar?.setTitle(getString(R.string.title_favorite_note))
        }
    }

    private fun setupViewModel() {
        viewModel = ViewModelProviders.of(this).get(NotesViewModel::class.java)
        if (action == NOTELIST) {
            // Observing with the fragment as owner outlives the view, so the observer of an earlier
            // call (a reorder, or coming back to this screen) is removed before adding this one.
            viewModel.getAllNotes(category.id!!).removeObservers(this)
            viewModel.getAllNotes(category.id!!).observe(this, Observer {
                // The observed list must be an ArrayList for the cast, and a null emission throws
                // through !!. An empty list swaps the list for emptyLayout and leaves the
                // adapter's items as they were.
                if (it!!.isNotEmpty()) {
                    emptyLayout.visibility = View.GONE
                    recyclerViewNote.visibility = View.VISIBLE
                    notesAdapter.setModel(it as ArrayList<NotesModel>)
                } else {
                    emptyLayout.visibility = View.VISIBLE
                    recyclerViewNote.visibility = View.GONE
                }
            })
        } else {
            viewModel.getFavoriteNotes().removeObservers(this)
            // The same display logic as the category branch, fed from the favorite notes instead.
            viewModel.getFavoriteNotes().observe(this, Observer {
                if (it!!.isNotEmpty()) {
                    emptyLayout.visibility = View.GONE
                    recyclerViewNote.visibility = View.VISIBLE
                    notesAdapter.setModel(it as ArrayList<NotesModel>)
                } else {
                    emptyLayout.visibility = View.VISIBLE
                    recyclerViewNote.visibility = View.GONE
                }
            })
        }

    }

    /**
     * Starts the update on the io scheduler and keeps no handle to it; only a failure is logged,
     * and success is not reported.
     */
    private fun toggleFavorite(notesModel: NotesModel) {

       Single.fromCallable { viewModel.updateNotes(notesModel) }
           .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        Log.e(
                            "error",
                            "Couldn't write User to database",
                            it
                        )}
                )
    }

    private fun updateNote(notesModel: NotesModel) {

        Single.fromCallable { viewModel.updateNotes(notesModel) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Log.e(
                        "error",
                        "Couldn't write User to database",
                        it
                    )}
            )
    }

    /**
     * Deletes one note in the background; the row disappears only when the observed list emits
     * again.
     */
    private fun deleteNote(notesModel: NotesModel){
        Single.fromCallable{ viewModel.deleteNote(notesModel)}
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Log.e(
                        "error",
                        "Couldn't write User to database",
                        it
                    )}
            )
    }

    /**
     * Deletes the copied selection in one viewModel call; the debug log records how many notes
     * reached the background job.
     */
    private fun deleteNotes(notesModel: List<NotesModel>){
        Single.fromCallable {
            Log.d("test", "size selected list in observable "+notesModel.size )
            viewModel.deleteNotes(notesModel)}
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Log.e(
                        "error",
                        "Couldn't write User to database",
                        it
                    )}
            )
    }

    // opt 1 moves the note down, opt 2 moves it up
    private fun OrderNotes(notesModel: NotesModel, opt: Int){
        // Any opt other than 1 or 2 runs the callable without writing anything. The note's id, ord
        // and categoryId are passed on, and id must be non-null.
        Single.fromCallable {
            if(opt==1){
                viewModel.updateNotesOrd_down(notesModel.id!!,notesModel.ord,notesModel.categoryId)
            }
            if(opt==2){
                viewModel.updateNotesOrd_up(notesModel.id!!,notesModel.ord,notesModel.categoryId)
            }
        }
        .subscribeOn(Schedulers.io())
        .subscribeBy(
            onError = {
                Log.e(
                    "error",
                    "Couldn't write User to database",
                    it
                )}
        )
    }
}
