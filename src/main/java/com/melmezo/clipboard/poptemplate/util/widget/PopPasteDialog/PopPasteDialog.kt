/*
 * Builds the paste picker. onCreate starts with an empty adapter, loads categories and notes on an
 * IO thread, joins each note to its category name and passes the list to the adapter on the main
 * thread. A tap reads that item's description, pastes it through the accessibility service's
 * shared instance with a method chosen by the received package name, and closes the activity.
 */
package com.melmezo.clipboard.poptemplate.util.widget.PopPasteDialog

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melmezo.clipboard.poptemplate.R
import com.melmezo.clipboard.poptemplate.model.DialogItemModel
import com.melmezo.clipboard.poptemplate.service.PopPasteAccessibilityService
import com.melmezo.clipboard.poptemplate.util.widget.DialogViewHolderClickListener
import com.melmezo.clipboard.poptemplate.viewModel.ExportImportViewModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * The paste dialog that the accessibility service opens over another app ("pkgname"): it lists
 * every note, and a tap pastes that note into the field through the running service.
 */
class PopPasteDialog : AppCompatActivity(), DialogViewHolderClickListener {

    private lateinit var dialogAdapter: PopPasteDialogAdapter
    private var pkgname = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pop_paste_dialog)
        // A missing extra becomes an empty string, which takes the default paste path in onClick.
        pkgname = intent.getStringExtra("pkgname") ?: ""

        // The empty adapter gives the RecyclerView something to draw before the database load
        // finishes; setModel fills it later.
        dialogAdapter = PopPasteDialogAdapter(ArrayList(), this)
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view_dialog)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = dialogAdapter

        val viewModel = ViewModelProviders.of(this).get(ExportImportViewModel::class.java)
        Single.fromCallable {
            // Maps each category id to its name, with a null name stored as an empty string; if
            // two categories share an id, associate keeps the last one.
            val names = viewModel.getAllCategory().associate { it.id to it.nama.orEmpty() }
            viewModel.getAllNotes().mapTo(ArrayList()) {
                // A note whose categoryId has no entry in the map gets an empty category name; a
                // note with a null id throws here, the error goes to onError and the list stays
                // empty.
                DialogItemModel(it.id!!, it.title, names[it.categoryId].orEmpty(), it.content)
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e("error", "Couldn't read notes from database", it) },
                onSuccess = { dialogAdapter.setModel(it) }
            )
    }

    override fun onClick(index: Int) {
        val content = dialogAdapter.getModel(index).description
        val service = PopPasteAccessibilityService.getSharedInstance()
        // Only this exact package name uses pasteClipboardWeChat; every other value, including the
        // empty default, uses pasteClipboard.
        if (pkgname == "com.tencent.mm") {
            service.pasteClipboardWeChat(content)
        } else {
            service.pasteClipboard(content)
        }
        // The activity closes after each paste, so one tap pastes one note.
        finish()
    }
}
