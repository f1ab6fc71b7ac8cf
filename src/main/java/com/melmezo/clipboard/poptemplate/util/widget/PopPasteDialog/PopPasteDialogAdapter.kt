/*
 * Shows DialogItemModel rows in a RecyclerView, each with its title and a shortened description,
 * and reports a tap on a row to the DialogViewHolderClickListener by position. The adapter keeps
 * its own copy of the list. setModel swaps in a new copy and redraws, and getModel reads a row
 * back by the position the listener received.
 */
package com.melmezo.clipboard.poptemplate.util.widget.PopPasteDialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melmezo.clipboard.poptemplate.R
import com.melmezo.clipboard.poptemplate.model.DialogItemModel
import com.melmezo.clipboard.poptemplate.util.widget.DialogViewHolderClickListener

class PopPasteDialogAdapter(
    private var dataList: ArrayList<DialogItemModel>?,
    private val clickListener: DialogViewHolderClickListener
) : RecyclerView.Adapter<PopPasteDialogAdapter.PopPasteDialogViewHolder>() {

    private var mDataList: ArrayList<DialogItemModel>? = null
    private lateinit var view: View

    init {
        // The copy holds the same model objects, but later adding to or removing from the caller's
        // list does not change what the adapter shows.
        this.mDataList = ArrayList(dataList)
    }

    inner class PopPasteDialogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val wrapper = itemView.findViewById(R.id.list_wrapper) as ConstraintLayout
        val textContent = itemView.findViewById(R.id.text_notes_content) as TextView
        val textCategoryName = itemView.findViewById(R.id.text_category_name) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopPasteDialogViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_dialog, parent, false)
        view = itemView
        return PopPasteDialogViewHolder(view)
    }

    override fun onBindViewHolder(holder: PopPasteDialogViewHolder, position: Int) {
        populateView(holder, position)

        holder.wrapper.setOnClickListener {
            // This is the position bound when the row was drawn, which is the index getModel
            // expects.
            clickListener.onClick(position)
        }
    }

    override fun getItemCount() = mDataList?.size ?: 0

    private fun populateView(holder: PopPasteDialogViewHolder, position: Int) {
        // The description goes into textCategoryName. One longer than 200 characters is cut: for
        // 250 characters the row shows the first 200 followed by "...", while one of exactly 200
        // is shown whole.
        if(mDataList!![position].description.length > 200) {
            holder.textCategoryName.text = "${mDataList!![position].description.substring(0, 200)}..."
        } else {
            holder.textCategoryName.text = mDataList!![position].description
        }
        holder.textContent.text = mDataList!![position].title
    }

    fun setModel(listDialogItemModel: ArrayList<DialogItemModel>) {
        mDataList = ArrayList(listDialogItemModel)
        notifyDataSetChanged()
    }

    fun getModel(position: Int) = mDataList!![position]

    fun resetModel() {
        // Redraws every row from the current list without changing the data.
        notifyDataSetChanged()
    }
}
