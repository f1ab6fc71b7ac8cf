/*
 * Passes category reads and writes from the UI to the category DAO of the app-wide database.
 * Category lists come back as LiveData of non-premium categories. Most writes run on the calling
 * thread; createDefaultCategory runs its work on the io scheduler instead. Moving a category up or
 * down swaps its ord value with its neighbour's.
 */
package com.melmezo.clipboard.poptemplate.viewModel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.melmezo.clipboard.poptemplate.PopPaste
import com.melmezo.clipboard.poptemplate.model.category.CategoryModel
import com.melmezo.clipboard.poptemplate.model.category.CategoryModelDao
import com.melmezo.clipboard.poptemplate.util.PopPasteDatabase

import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class HomeViewModel : ViewModel() {

    private var mCategoryLiveData: LiveData<List<CategoryModel>>? = null
    /**
     * The database must already be set when this view model is built, or this line throws a
     * NullPointerException.
     */
    private var db: PopPasteDatabase = PopPaste.database!!
    private var mCategoryModelDao = db.categoryDao()

    fun getAllCategory(): LiveData<List<CategoryModel>> {

        // Each call runs a fresh query and replaces the stored LiveData, so the field only holds
        // the most recent result.
        mCategoryLiveData = mCategoryModelDao.getNonPremiumCategory()
        return mCategoryLiveData!!
    }

    fun insertCategory(categoryModel: CategoryModel) {
        // This is the same insert2-then-afterinsert pair as in createDefaultCategory, but here it
        // runs on the caller's thread.
        val idx =  mCategoryModelDao.insert2(categoryModel)
        mCategoryModelDao.afterinsert(idx)
    }

    fun updateCategory(categoryModel: CategoryModel) {
       mCategoryModelDao.update(categoryModel)
    }

    fun updateCategoryOrd_down(idx:Long,ordx:Int){
        // The last category has no next one; the lookups below would then give it ord 0.
        if (mCategoryModelDao.isAllowdown(ordx) == 0) return
        var ordNextID = mCategoryModelDao.getOrdNextID(ordx)
        var ordNextOrd = mCategoryModelDao.getOrdNextOrd(ordx)
        // Both neighbour values are read before either write, so the swap uses the original ords.
        // For example, id 5 at ord 2 and next id 9 at ord 3: id 5 gets ord 3, then id 9 gets ord
        // 2.
        mCategoryModelDao.updateOrdSwap(idx,ordNextOrd)
        mCategoryModelDao.updateOrdSwap(ordNextID,ordx)
    }

    fun updateCategoryOrd_up(idx:Long,ordx:Int){
        // As with moving down, a zero answer leaves the order unchanged.
        if (mCategoryModelDao.isAllowup(ordx) == 0) return
        var ordPrevID = mCategoryModelDao.getOrdPrevID(ordx)
        var ordPrevOrd = mCategoryModelDao.getOrdPrevOrd(ordx)
        mCategoryModelDao.updateOrdSwap(idx,ordPrevOrd)
        mCategoryModelDao.updateOrdSwap(ordPrevID,ordx)
    }


    fun deleteCategory(categoryModel: CategoryModel) {
        mCategoryModelDao.delete(categoryModel)
    }

    fun deleteCategories(categoryModels: List<CategoryModel>) {
       mCategoryModelDao.deleteSome(categoryModels)
    }

    fun createDefaultCategory() {
        Single.fromCallable {
            // The insert only happens when the count is below 1.
            if (mCategoryModelDao.getDefaultCategoryCount() < 1) {
                val categoryModel = CategoryModel("Quick Replies")
                // afterinsert reads the inserted row, so the two calls must stay in this order.
                val idx = mCategoryModelDao.insert2(categoryModel)
                mCategoryModelDao.afterinsert(idx)
            }

        }.subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Log.e("error", "Couldn't write category to database", it)
                }
            )
    }

  // Waits for the query on the io thread; a failed query is logged and answers 0
  fun isAllowDown(ordx: Int): Int {

      // blockingGet keeps the calling thread waiting until the io query ends.
      return Single.fromCallable {
          mCategoryModelDao.isAllowdown(ordx)
      }.subscribeOn(Schedulers.io())
          .doOnError {
                  Log.e("error", "Couldn't write category to database", it)
          }
          .onErrorReturnItem(0).blockingGet()

    }


    // Waits for the query on the io thread; a failed query is logged and answers 0
    fun isAllowUp(ordx: Int): Int {

        return Single.fromCallable {
            mCategoryModelDao.isAllowup(ordx)
        }.subscribeOn(Schedulers.io())
            .doOnError {
                    Log.e("error", "Couldn't write category to database", it)
            }
            .onErrorReturnItem(0).blockingGet()

    }



}
