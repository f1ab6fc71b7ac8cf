/*
 * Backs up categories and notes to a two-line JSON file and restores them into the local database,
 * using an ExportImportViewModel taken from the hosting MainActivity. Export loads both tables on
 * an IO thread into the shared categories and notes fields, then serialises them with Gson once
 * both loads finish. Import reads the two lines on the caller's thread, fills the same fields, and
 * hands them to a background insert. The context must be a MainActivity, or the constructor's cast
 * throws.
 */
package com.melmezo.clipboard.poptemplate.util

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melmezo.clipboard.poptemplate.MainActivity
import com.melmezo.clipboard.poptemplate.PopPaste
import com.melmezo.clipboard.poptemplate.model.category.CategoryModel
import com.melmezo.clipboard.poptemplate.model.notes.NotesModel
import com.melmezo.clipboard.poptemplate.viewModel.ExportImportViewModel
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import javax.inject.Inject

class ExportImportHelper (context: Context){

    @Inject lateinit var mPrefHelper: PreferencesHelper

    private val gson = Gson()
    private lateinit var viewModel: ExportImportViewModel

    /**
     * Filled by the loaders during export or by parsing during import, then read by the writer or
     * the insert step.
     */
    private var categories: List<CategoryModel>? = null
    private var notes: List<NotesModel>? = null

    init {
        PopPaste.popPasteComponent.inject(this)
        viewModel = ViewModelProviders.of((context as MainActivity)).get(ExportImportViewModel::class.java)
    }

    /**
     * The callable emits nothing useful and stores the loaded list in the field instead, so the
     * result is read from the field afterwards.
     */
    private fun getCategoryData() = Single.fromCallable {
        categories =  viewModel.getAllCategory()
    }

    private fun getNotesData() = Single.fromCallable {
        notes =  viewModel.getAllNotes()
    }


    // Loads both tables, then writes categories and notes as two JSON lines
    fun exportData(backupDestination:File) {
        // merge completes only after both Singles succeed, so onComplete sees both fields set. An
        // error from either goes to onError and skips the write. With no observeOn, the write also
        // runs on the IO thread.
        Single.merge(
            getCategoryData(),
            getNotesData())
            .subscribeOn(Schedulers.io())
            .subscribeBy(
            onError = {
                Log.e("error", "Couldn't write User to database", it)
            },
            onComplete = {
                var categoriesJsonString = gson.toJson(categories)
                var notesJsonString = gson.toJson(notes)

                try{
                    // The file is overwritten with two lines, categories first and then notes,
                    // which is the order importData reads back.
                    // use closes the file even when a write fails.
                    BufferedWriter(FileWriter(backupDestination)).use { bw ->
                        bw.write(categoriesJsonString)
                        bw.newLine()
                        bw.write(notesJsonString)
                    }

            }catch(e:Exception)
                {
                    e.printStackTrace()
                }

        })


    }
    fun importData(fileDestination:File)
    {

        try{
            var br : BufferedReader = BufferedReader(FileReader(fileDestination))
            // use closes the file even when reading or parsing fails.
            br.use {
                var typeCategory =  object : TypeToken<Collection<CategoryModel>>() {}.type
                var typeNotes =  object : TypeToken<Collection<NotesModel>>() {}.type
                // A missing line reads as null, and Gson then returns null for that list. The !!
                // in importDataToLocalDb then throws on the background thread, and that error
                // reaches its onError.
                var categoriesJsonString = br.readLine()
                var notesJsonString = br.readLine()
                categories = gson.fromJson(categoriesJsonString, typeCategory)
                notes = gson.fromJson(notesJsonString, typeNotes)
            }
            // Reached only when reading and parsing both succeed; any exception skips the insert
            // and is only printed.
            importDataToLocalDb()
        }catch (e:Exception)
        {
            e.printStackTrace()
        }



    }
    private fun importDataToLocalDb(){
        Single.fromCallable{
            viewModel.insertCategories(categories!!)
            viewModel.insertNotes(notes!!)
            // Runs after both inserts inside the same callable, so it follows them in order.
            viewModel.SyncCategoryOrdID()
        }.subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Log.d("test", "error "+it.message)
                }
            )
    }
}
