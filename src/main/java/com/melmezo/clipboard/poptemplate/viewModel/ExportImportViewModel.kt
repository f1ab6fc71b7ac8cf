/*
 * Reads all categories and notes, and inserts lists of them, through the DAOs of the database held
 * in PopPaste.database. It can also run each DAO's afterinsertALL in the background. The DAOs are
 * fetched once when the ViewModel is built, so PopPaste.database must be set first or the !!
 * throws. The read and insert methods call the DAOs directly on the caller's thread.
 */
package com.melmezo.clipboard.poptemplate.viewModel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.melmezo.clipboard.poptemplate.PopPaste
import com.melmezo.clipboard.poptemplate.model.category.CategoryModel
import com.melmezo.clipboard.poptemplate.model.category.CategoryModelDao
import com.melmezo.clipboard.poptemplate.model.notes.NotesModel
import com.melmezo.clipboard.poptemplate.model.notes.NotesModelDao
import com.melmezo.clipboard.poptemplate.util.PopPasteDatabase
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class ExportImportViewModel : ViewModel() {

    private var db: PopPasteDatabase? = PopPaste.database
    private var mCategoryModelDao: CategoryModelDao? = db!!.categoryDao()
    private var mNotesModelDao: NotesModelDao? = db!!.notesDao()
    private var mCategoryLiveData: LiveData<List<CategoryModel>>? = null
    private var mNotesLiveData: LiveData<List<NotesModel>>? = null
    fun getAllCategory(): List<CategoryModel> {
        return mCategoryModelDao!!.getAll()
    }

    fun getAllNotes(): List<NotesModel> {
        return mNotesModelDao!!.getAllNotes()
    }

    fun insertNotes(notes:List<NotesModel>){
        mNotesModelDao!!.insertList(notes)
    }

    fun insertCategories(categories:List<CategoryModel>) {
        mCategoryModelDao!!.insertList(categories)
    }

    fun SyncCategoryOrdID(){
        // Runs the category step and then the notes step inside one callable on the io scheduler,
        // and returns at once. An exception from either call is only logged, and the notes step
        // does not run if the category step throws. The Disposable is not kept, so nothing here
        // cancels the work.
        Single.fromCallable {
            mCategoryModelDao!!.afterinsertALL()
            mNotesModelDao!!.afterinsertALL()
        }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { error ->
                    Log.e("error", "Couldn't write category to database", error)
                }
            )
    }


}
