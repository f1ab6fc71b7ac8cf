/*
 * Room queries for notes: inserts, single and bulk deletes, updates, and per-category and
 * favourite reads. Reads come as LiveData for observers or as plain lists for one-shot calls.
 * Manual ordering rests on ord. After an insert, afterinsert copies the new id into ord, so newer
 * notes sort last. The isAllow counts tell whether a neighbour exists, the prev/next lookups
 * return its id and ord, and two updateOrdSwap calls can then exchange the two ords.
 */
package com.melmezo.clipboard.poptemplate.model.notes

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface NotesModelDao {

    /**
     * Returns the rowid Room assigned, which afterinsert needs to set ord; insert discards it.
     */
    @Insert
    fun insert2(notesModel: NotesModel) : Long

    @Insert
    fun insert(notesModel: NotesModel)

    /**
     * ord takes the id value, so it is unique and grows with insertion order; IS behaves like =
     * here but would also match NULL.
     */
    @Query("UPDATE notes SET ord = id WHERE id IS :id")
    fun afterinsert(id: Long)

    @Query("UPDATE notes SET ord = id")
    fun afterinsertALL()

    @Delete
    fun delete(notes: NotesModel)

    @Insert
    fun insertList(notes: List<NotesModel>)

    @Update
    fun update(notesModel: NotesModel)

    @Delete
    fun deleteSome(notes: List<NotesModel>)

    @Query("SELECT * FROM notes WHERE categoryId=:id ORDER BY ord ASC")
    fun getNotes(id: Long): LiveData<List<NotesModel>>

    @Query("SELECT * FROM notes WHERE categoryId=:id ORDER BY ord ASC")
    fun getNotesList(id: Long): List<NotesModel>

    @Query("SELECT * FROM notes WHERE favorite IS 1 ORDER BY ord ASC")
    fun getFavoriteNotes(): LiveData<List<NotesModel>>

    @Query("SELECT * FROM notes WHERE favorite IS 1 ORDER BY ord ASC")
    fun getFavoriteNotesList(): List<NotesModel>

    /**
     * Skips rows whose categoryId is -1 and sorts by id, which is insertion order rather than the
     * user's ord.
     */
    @Query("SELECT * FROM notes WHERE categoryId IS NOT -1 ORDER BY id ASC")
    fun getAllNotes(): List<NotesModel>

    /**
     * Example: with ords 3, 7 and 12 in one category, ord 7 gives 3. For the first note there is
     * no row, so check isAllowup before relying on the result.
     */
    @Query("SELECT ord FROM notes WHERE categoryId IS :categoryId AND ord < :ord ORDER BY ord DESC LIMIT 1")
    fun getOrdPrevOrd(ord: Int, categoryId: Long) : Int
    @Query("SELECT id FROM notes WHERE categoryId IS :categoryId AND ord < :ord ORDER BY ord DESC LIMIT 1")
    fun getOrdPrevID(ord: Int, categoryId: Long) : Long

    /**
     * Example: with ords 3, 7 and 12, ord 7 gives 12, the next larger ord rather than ord+1.
     */
    @Query("SELECT ord FROM notes WHERE categoryId IS :categoryId AND ord > :ord ORDER BY ord ASC LIMIT 1")
    fun getOrdNextOrd(ord: Int, categoryId: Long) : Int
    @Query("SELECT id FROM notes WHERE categoryId IS :categoryId AND ord > :ord ORDER BY ord ASC LIMIT 1")
    fun getOrdNextID(ord: Int, categoryId: Long) : Long


    @Query("UPDATE notes SET ord = :ord WHERE id IS :id")
    fun updateOrdSwap(id: Long, ord: Int)

    /**
     * Counts the notes of the same category with a smaller ord, the neighbours that
     * getOrdPrevID finds; 0 means the note is first and cannot move up. Ords taken from ids have
     * gaps, so any smaller ord counts, not only ord-1. isAllowdown does the same toward larger
     * ords.
     */
    @Query("SELECT Count(*) FROM notes WHERE categoryId IS :categoryId AND ord < :ord ORDER BY ord DESC LIMIT 1")
    fun isAllowup(ord: Int, categoryId: Long) : Int

    /**
     * ORDER BY and LIMIT have no effect on the single Count row; a non-zero count means the note
     * has a larger-ord neighbour and can move down.
     */
    @Query("SELECT Count(*) FROM notes WHERE categoryId IS :categoryId AND ord > :ord ORDER BY ord DESC LIMIT 1")
    fun isAllowdown(ord: Int, categoryId: Long) : Int

}
