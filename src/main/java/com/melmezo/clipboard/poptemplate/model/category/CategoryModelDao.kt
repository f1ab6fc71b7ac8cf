/*
 * Room access to the category table, including support for moving a category one step through its
 * ord order. isAllowup and isAllowdown report whether a smaller or larger ord exists. The
 * getOrdPrev and getOrdNext pairs fetch that neighbour's id and ord. Two updateOrdSwap calls can
 * then exchange the two ord values.
 */
package com.melmezo.clipboard.poptemplate.model.category

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface CategoryModelDao {
    /**
     * Uses Room's default ABORT strategy, so a duplicate nama throws SQLiteConstraintException.
     */
    @Insert
    fun insert(categoryModel: CategoryModel)

    /**
     * With IGNORE, a duplicate nama is skipped and -1 is returned; otherwise the returned new row
     * id can be passed to afterinsert.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert2(categoryModel: CategoryModel): Long

    /**
     * Each duplicate in the list is skipped on its own while the other rows are inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertList(listCategory: List<CategoryModel>)

    @Query("UPDATE category SET ord = :ord WHERE id = :id")
    fun updateOrdSwap(id: Long, ord: Int)

    /**
     * Counts every row in the table.
     */
    @Query("SELECT COUNT(1) FROM category")
    fun getDefaultCategoryCount(): Int

    /**
     * Leaves out only the row whose id is 1.
     */
    @Query("SELECT * FROM category where id <> 1 ")
    fun getNonPremiumCategory(): LiveData<List<CategoryModel>>

    @Query("SELECT * FROM category where id <> 1")
    fun getNonPremiumCategory2(): LiveData<List<CategoryModel>>

    @Query("SELECT * FROM category")
    fun getAll(): List<CategoryModel>

    /**
     * Nearest smaller ord: with ords 1, 3 and 7, passing 7 gives 3.
     */
    @Query("SELECT ord    FROM category where ord < :ord order by ord desc limit 1")
    fun getOrdPrevOrd(ord: Int): Int

    @Query("SELECT id    FROM category where ord < :ord order by ord desc limit 1")
    fun getOrdPrevID(ord: Int): Long

    /**
     * Nearest larger ord's id: with ords 1, 3 and 7, passing 3 gives the id of the row with ord 7.
     */
    @Query("SELECT id    FROM category where ord > :ord order by ord  limit 1")
    fun getOrdNextID(ord: Int): Long

    @Query("SELECT ord    FROM category where ord > :ord order by ord  limit 1")
    fun getOrdNextOrd(ord: Int): Int

    /**
     * Gives 1 when some ord is below the argument, for example MIN 1 and ord 3. On an empty table
     * MIN is NULL and the CASE gives 0.
     */
    @Query("SELECT CASE WHEN MIN(ord) <:ord THEN 1 ELSE 0 END FROM category ")
    fun isAllowup(ord: Int):Int

    /**
     * Gives 1 when some ord is above the argument. On an empty table MAX is NULL and the CASE
     * gives 0.
     */
    @Query("SELECT CASE WHEN MAX(ord) >:ord THEN 1 ELSE 0 END FROM category")
    fun isAllowdown(ord: Int):Int

    @Query("DELETE FROM category")
    fun deleteAll()

    /**
     * Gives the row just inserted its own id as ord, so each category gets a distinct ord.
     */
    @Query("Update category set ord =  id  where id = :id")
    fun afterinsert(id: Long)

    /**
     * Sets every row's ord back to its id, which undoes any reordering.
     */
    @Query("Update category set ord =  id ")
    fun afterinsertALL()

    @Delete
    fun delete(categoryModel: CategoryModel)

    /**
     * Returns the number of rows actually deleted.
     */
    @Delete
    fun deleteSome(categoryModels: List<CategoryModel>): Int

    /**
     * Matches the row by primary key id and overwrites all of its stored columns.
     */
    @Update
    fun update(categoryModel: CategoryModel)
}
