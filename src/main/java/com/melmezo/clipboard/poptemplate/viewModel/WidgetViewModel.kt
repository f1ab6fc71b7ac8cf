/*
 * Serves categories and notes as plain lists, without LiveData, so every query runs synchronously
 * on the calling thread. Both DAOs are taken from PopPaste.database at construction, which throws
 * if it is still null.
 */
package com.melmezo.clipboard.poptemplate.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.melmezo.clipboard.poptemplate.PopPaste
import com.melmezo.clipboard.poptemplate.model.category.CategoryModel
import com.melmezo.clipboard.poptemplate.model.category.CategoryModelDao
import com.melmezo.clipboard.poptemplate.model.notes.NotesModel
import com.melmezo.clipboard.poptemplate.model.notes.NotesModelDao
import com.melmezo.clipboard.poptemplate.util.PopPasteDatabase

class WidgetViewModel : ViewModel() {
    private var mCategoryLiveData: LiveData<List<CategoryModel>>? = null
    private var mNotesLiveData: LiveData<List<NotesModel>>? = null
    private val db: PopPasteDatabase? = PopPaste.database
    private var mCategoryModelDao: CategoryModelDao = db!!.categoryDao()
    private var mNotesModelDao: NotesModelDao = db!!.notesDao()




    /**
     * Returns every category from the DAO, with no filtering here.
     */
    fun getAllCategory():List<CategoryModel> {
        return mCategoryModelDao.getAll()
    }

    // An id of -1 selects the favourite notes
    fun getAllNotes(id:Long):List<NotesModel>{
        var notesList: List<NotesModel>
        if(id!=-1L){
             // Any other id is taken as a category id and passed to the same per-category query
             // that NotesViewModel uses.
             notesList=mNotesModelDao.getNotesList(id)
        }else{
             notesList=mNotesModelDao.getFavoriteNotesList()
        }
        return notesList
    }
}
