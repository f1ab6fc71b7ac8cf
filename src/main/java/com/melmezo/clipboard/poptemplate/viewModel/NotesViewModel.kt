/*
 * Gives screens access to notes and categories through the two DAOs of the shared
 * PopPaste.database, which must be set before construction or the init block throws. Queries for
 * display come back as LiveData, cached in one field per kind. Writes, deletes and reorders call
 * the DAO directly on the caller's thread. Only SyncNotesOrdID and the two isAllow checks move
 * their work onto the io scheduler.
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

class NotesViewModel : ViewModel() {

    private var mNotesModelDao: NotesModelDao
    private var mNotesLiveData: LiveData<List<NotesModel>>? = null

    private var mCategoryLiveData: LiveData<List<CategoryModel>>? = null
    private var mCategoryModelDao: CategoryModelDao

    private val db: PopPasteDatabase? = PopPaste.database


init {
    mNotesModelDao=db!!.notesDao()
    mCategoryModelDao=db!!.categoryDao()
}


    /**
     * The first call of this or getFavoriteNotes fills mNotesLiveData; every later call of either
     * returns that same LiveData, whatever idx is passed.
     */
    fun getAllNotes(idx :Long):LiveData<List<NotesModel>>{
        if (mNotesLiveData == null) {
            mNotesLiveData = mNotesModelDao.getNotes(idx)
        }
        return mNotesLiveData as LiveData<List<NotesModel>>
    }

    /**
     * Returns a plain list rather than LiveData, so the query runs synchronously on the calling
     * thread.
     */
    fun getAllNotesByCatId(idx :Long):List<NotesModel>{
        return mNotesModelDao.getNotesList(idx)
        }


    fun getFavoriteNotes():LiveData<List<NotesModel>>{
     if (mNotesLiveData == null) {
         mNotesLiveData = mNotesModelDao.getFavoriteNotes()
     }
     return mNotesLiveData as LiveData<List<NotesModel>>
 }


    fun addNewNotes(notesModel: NotesModel){
        // insert2 yields the new row id, which afterinsert needs, so the two calls must stay in
        // this order.
        val id=mNotesModelDao.insert2(notesModel)
        mNotesModelDao.afterinsert(id)
    }

    fun updateNotes(notesModel :NotesModel){
        mNotesModelDao.update(notesModel)
    }

    fun SyncNotesOrdID(){
        // Fire-and-forget: the method returns before the DAO call finishes, and a failure is only
        // logged.
        val single= Single.fromCallable {
            mNotesModelDao.afterinsertALL()
        }.subscribeOn(Schedulers.io())

        single.subscribeBy(
            onError = { error -> Log.e("error", "Couldn't write category to database", error) }
        )
    }

    // Swaps the order of this note with the next one in the category
    fun updateNotesOrd_down(idx: Long, ordx:Int,categoryidx:Long){
        // The last note has no next one; the lookups below would then give it ord 0.
        if (mNotesModelDao.isAllowdown(ordx,categoryidx) == 0) return
        // Both neighbour values are read before either write. Example: if note 5 is at ord 2 and
        // the next note 8 is at ord 3, note 5 ends at 3 and note 8 at 2.
        val ordNextID=  mNotesModelDao.getOrdNextID(ordx,categoryidx)
        val ordNextOrd=  mNotesModelDao.getOrdNextOrd(ordx,categoryidx)
        mNotesModelDao.updateOrdSwap(idx,ordNextOrd)
        mNotesModelDao.updateOrdSwap(ordNextID,ordx)
    }

    // Swaps the order of this note with the previous one in the category
    fun updateNotesOrd_up(idx :Long, ordx:Int,categoryidx:Long){
        // When there is no previous note, the swap is skipped, as in the downward case.
        if (mNotesModelDao.isAllowup(ordx,categoryidx) == 0) return
        val ordPrevID=  mNotesModelDao.getOrdPrevID(ordx,categoryidx)
        val ordPrevOrd=  mNotesModelDao.getOrdPrevOrd(ordx,categoryidx)
        mNotesModelDao.updateOrdSwap(idx,ordPrevOrd)
        mNotesModelDao.updateOrdSwap(ordPrevID,ordx)
    }

    fun deleteNote(notes: NotesModel){
        mNotesModelDao.delete(notes)
    }


    fun getCategoryList():LiveData<List<CategoryModel>>{

        // Shares mCategoryLiveData with getCategoryList2, so whichever runs first decides the
        // query that both return.
        if(mCategoryLiveData==null){
            mCategoryLiveData=mCategoryModelDao.getNonPremiumCategory()
        }
        return mCategoryLiveData as LiveData<List<CategoryModel>>

    }
    fun getCategoryList2():LiveData<List<CategoryModel>>{

        if(mCategoryLiveData==null){
            mCategoryLiveData=mCategoryModelDao.getNonPremiumCategory2()
        }
        return mCategoryLiveData as LiveData<List<CategoryModel>>

    }



    fun deleteNotes(notes: List<NotesModel>){
        // The whole list goes to the DAO in one call.
        mNotesModelDao.deleteSome(notes)
}

    // Both checks wait for the query on the io thread; a failed query is logged and answers 0
    fun isAllowDown(ordx:Int,categoryidx:Long): Int {
     val single= Single.fromCallable {
         mNotesModelDao.isAllowdown(ordx,categoryidx)
    }.subscribeOn(Schedulers.io())

        return single.doOnError { error -> Log.e("error", "Couldn't write category to database", error) }
            .onErrorReturnItem(0).blockingGet()
    }
    fun isAllowUp(ordx:Int,categoryidx:Long): Int {
        // Same blocking pattern as isAllowDown, checked against the previous note.
        val single= Single.fromCallable {
            mNotesModelDao.isAllowup(ordx,categoryidx)
        }.subscribeOn(Schedulers.io())

        return single.doOnError { error -> Log.e("error", "Couldn't write category to database", error) }
            .onErrorReturnItem(0).blockingGet()
    }
}
