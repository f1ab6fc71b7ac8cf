/*
 * Shows CategoryModel rows with name, updatedAt and notesCount, and forwards taps and long
 * presses, with the row's position and name, to a HomeViewHolderClickListener. Selection lives in
 * two places. Each model's isSelected flag picks the row's background when it is bound, and
 * mSelectedList collects selected models for getSelectedModel. selectModel, unselectModel and
 * toggleModelSelection update both and redraw only that row, while resetModel clears every flag
 * and redraws all rows.
 */
package com.melmezo.clipboard.poptemplate.view.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.melmezo.clipboard.poptemplate.R
import com.melmezo.clipboard.poptemplate.model.category.CategoryModel

class HomeAdapter(
    private var dataList: ArrayList<CategoryModel>?,
    private val clickListener: HomeViewHolderClickListener
) : RecyclerView.Adapter<HomeAdapter.HomeAdapterViewHolder>() {

    private var mDataList: ArrayList<CategoryModel>? = null
    /**
     * Holds references to models from mDataList, appended in the order they were selected.
     */
    private var mSelectedList: ArrayList<CategoryModel>? = null
    /**
     * The last row inflated; its context supplies the colors in the populate methods, so a row
     * must be created before any is bound, which RecyclerView does.
     */
    private lateinit var view: View

    init {
        this.mDataList = ArrayList(dataList)
        this.mSelectedList = ArrayList()
    }

    inner class HomeAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val wrapper = itemView.findViewById(R.id.list_wrapper) as ConstraintLayout
        val textCategoryName = itemView.findViewById(R.id.text_notes_content) as TextView
        val textCategoryUpdateAt = itemView.findViewById(R.id.text_double_dot) as TextView
        val textNoteCounter = itemView.findViewById(R.id.text_note_fav) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeAdapterViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_home, parent, false)
        view = itemView
        return HomeAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: HomeAdapterViewHolder, position: Int) {
        val model = mDataList?.get(position)!!

        // The flag decides only the background, list_selected when set and white otherwise; the
        // text is filled the same way in both cases.
        if(model.isSelected) {
            populateSelectedView(holder, position)
        } else {
            populateNormalView(holder, position)
        }
        holder.textCategoryName.text = mDataList?.get(position)?.nama
        holder.textCategoryUpdateAt.text = mDataList?.get(position)?.updatedAt.toString()
        holder.textNoteCounter.text = mDataList?.get(position)?.notesCount.toString()

        holder.wrapper.setOnClickListener{
            clickListener.onClick(position, mDataList?.get(position)?.nama.toString())
        }

        holder.wrapper.setOnLongClickListener{
            clickListener.onLongClick(position, mDataList?.get(position)?.nama.toString())
            // Returning true consumes the long press, so the tap listener does not also fire for
            // it.
            return@setOnLongClickListener true
        }
    }

    override fun getItemCount() = mDataList?.size ?: 0

    // Populate list normal view
    private fun populateNormalView(holder: HomeAdapterViewHolder, position: Int) {
        holder.wrapper.setBackgroundColor(ContextCompat.getColor(view.context, R.color.white))
    }

    // Populate selected list view
    private fun populateSelectedView(holder: HomeAdapterViewHolder, position: Int) {
        holder.wrapper.setBackgroundColor(ContextCompat.getColor(view.context, R.color.list_selected))
    }

    fun setModel(listCategoryModel: ArrayList<CategoryModel>) {
        mDataList = ArrayList(listCategoryModel)
        notifyDataSetChanged()
    }

    fun getModel(position: Int) = mDataList!![position]

    fun getModelSize() = mDataList!!.size

    fun resetModel() {
        for(model in mDataList!!) {
            // Only the flags on every row are cleared here; mSelectedList is not changed by this
            // method.
            model.isSelected = false
        }
        notifyDataSetChanged()
    }

    fun selectModel(position: Int) {
        mDataList!![position].isSelected = true
        // Redraws only this row, so its background switches to list_selected.
        notifyItemChanged(position)
        // A row already in mSelectedList is not added twice.
        if (mSelectedList?.contains(mDataList!![position]) == false) mSelectedList?.add(mDataList!![position])
    }

    fun unselectModel(position: Int) {
        mDataList!![position].isSelected = false
        notifyItemChanged(position)
        mSelectedList?.remove(mDataList!![position])
    }

    fun toggleModelSelection(position: Int) {
        // Flips the flag, then adds the model to mSelectedList if it is now set or removes it if
        // cleared; for example, a selected row turns white and leaves the list.
        mDataList!![position].isSelected = !mDataList!![position].isSelected
        notifyItemChanged(position)
        if(mDataList!![position].isSelected) {
            mSelectedList!!.add(mDataList!![position])
        }
        else {
            mSelectedList!!.remove(mDataList!![position])
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so a caller's changes to it change the
     * adapter's selection list.
     */
    fun getSelectedModel() = mSelectedList

}
