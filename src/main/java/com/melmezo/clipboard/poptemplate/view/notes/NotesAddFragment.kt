/*
 * Builds the note editor. onCreateView injects the preferences, reads the action, category and
 * note arguments, fills the two fields from an existing note and sets the title according to the
 * action. saveNote reads the field text on the main thread and then writes on an IO thread: "edit"
 * changes the passed note in place, and anything else inserts a new note into the passed category.
 * The screen navigates back right away and does not wait for the write.
 */
package com.melmezo.clipboard.poptemplate.view.notes

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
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

/**
 * Adds a note to the "category" argument (action "add") or changes the "notes" argument (action
 * "edit"), then goes back to the list it came from.
 */
class NotesAddFragment : Fragment() {

    @Inject
    lateinit var mPrefHelper: PreferencesHelper

    private lateinit var viewModel: NotesViewModel
    private lateinit var editTitle: EditText
    private lateinit var editContent: EditText

    private var action = ""
    private var category: CategoryModel? = null
    private var notes: NotesModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.notes_add_fragment, container, false)
        PopPaste.popPasteComponent.inject(this)
        // A missing action becomes "", which is handled like "add" everywhere below because only
        // "edit" is tested for.
        action = arguments?.getString("action") ?: ""
        category = arguments?.getParcelable("category")
        notes = arguments?.getParcelable("notes")
        viewModel = ViewModelProviders.of(this).get(NotesViewModel::class.java)

        editTitle = rootView.findViewById(R.id.edit_note_title)
        editContent = rootView.findViewById(R.id.edit_note_content)
        // The fields are filled only when a note argument is present, as when a tapped row opens
        // this screen.
        notes?.let {
            editTitle.setText(it.title)
            editContent.setText(it.content)
        }
        rootView.findViewById<Button>(R.id.button_save_note).setOnClickListener { saveNote() }

        (activity as AppCompatActivity).supportActionBar?.setTitle(
            if (action == "edit") R.string.title_edit_note else R.string.title_add_note
        )
        return rootView
    }

    private fun saveNote() {
        // The text is read here on the main thread so that the IO callable never touches views.
        val title = editTitle.text.toString()
        val content = editContent.text.toString()
        // Copying the properties into local vals fixes the values the background lambda sees and
        // lets edited be smart-cast after the null check, which a var property does not allow.
        val edited = notes
        val categoryId = category?.id
        Single.fromCallable {
            // "edit" without a note argument falls through to inserting a new note.
            if (action == "edit" && edited != null) {
                edited.title = title
                edited.content = content
                edited.generateDefaultDate()
                viewModel.updateNotes(edited)
            } else {
                // Without a category argument, categoryId!! throws inside fromCallable, so the
                // failure reaches onError and is only logged.
                viewModel.addNewNotes(NotesModel(categoryId!!, title, content))
            }
        }.subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { Log.e("error", "Couldn't write note to database", it) }
            )
        // Navigation runs right after subscribing, so the list can appear before the write lands;
        // the tests wait on the database for that reason.
        NavHostFragment.findNavController(this).navigateUp()
    }
}
