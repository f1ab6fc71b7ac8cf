/*
 * Binds a list of notes to RecyclerView rows. Each row shows title, content, update time and a
 * filled or outlined star from the favourite flag, and its background is tinted by the note's
 * isSelected flag. Row taps, long presses, star taps and copy-icon taps go to the listener with
 * the row's bound position. setModel must run before the selection methods, which dereference the
 * list with !!. selectModel and toggleModelSelection also keep a separate selected list that
 * getSelectedModel returns.
 */
package com.melmezo.clipboard.poptemplate.view.notes

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.melmezo.clipboard.poptemplate.R
import com.melmezo.clipboard.poptemplate.model.notes.NotesModel

class NotesAdapter(private val clickListener: NotesViewHolderClickListener) :
    RecyclerView.Adapter<NotesAdapter.NotesAdapterViewHolder>() {

    // Last inflated item view, used as the context source for colours
    private lateinit var view: View

    /**
     * Copy of the list passed to setModel. Until then it is null and getItemCount reports zero
     * rows.
     */
    private var mDataList: ArrayList<NotesModel>? = null
    /**
     * Filled only by selectModel and toggleModelSelection and returned as-is by getSelectedModel.
     * resetModel clears the flags on the notes but does not touch this list.
     */
    private var mSelectedList: ArrayList<NotesModel>? = ArrayList()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NotesAdapterViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_note, parent, false)
        // Kept so the colour lookups in displaySelected and displayUnselected have a context. A
        // holder is always created before it is bound, so the field is set by then.
        view = itemView
        return NotesAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotesAdapterViewHolder, position: Int) {

        populateNormalView(holder, position)

        // A null list throws here. An out-of-range position throws from get.
        if ((mDataList?.get(position) ?: throw NullPointerException()).isSelected) {
            displaySelected(holder, position)
        } else {
            displayUnselected(holder, position)
        }

        setupClickListener(holder, position)
    }

    private fun setupClickListener(holder: NotesAdapterViewHolder, position: Int) {
        holder.wrapper.setOnClickListener {
            clickListener.onClick(position)
        }
        // Returning true consumes the long press, so the plain click listener is not also fired
        // for it.
        holder.wrapper.setOnLongClickListener {
            clickListener.onLongClick(position)
            true
        }
        holder.imageNoteFav.setOnClickListener {
            clickListener.onFavClick(position)
        }
        holder.imageNoteCopy.setOnClickListener {
            clickListener.onClipClick(position)
        }
    }

    override fun getItemCount(): Int {
        return mDataList?.size ?: 0
    }

    private fun populateNormalView(holder: NotesAdapterViewHolder, position: Int) {
        Log.d("date", "data ${mDataList?.get(position)?.updatedAt}")
        holder.textNoteName.text = mDataList?.get(position)?.title
        holder.textNoteDescription.text = mDataList?.get(position)?.content
        // Shows whatever toString gives for updatedAt, and prints "null" when the list or value is
        // missing.
        holder.textNoteUpdatedAt.text = mDataList?.get(position)?.updatedAt.toString()
        // A null list, item or favorite flag throws rather than choosing a star icon.
        if (mDataList?.get(position)?.favorite ?: throw NullPointerException()) {
            holder.imageNoteFav.setImageResource(R.drawable.ic_star_24dp)
        } else {
            holder.imageNoteFav.setImageResource(R.drawable.ic_star_border_black_24dp)
        }
    }

    private fun displaySelected(holder: NotesAdapterViewHolder, position: Int) {
        holder.wrapper.setBackgroundColor(
            ContextCompat.getColor(
                view.context,
                R.color.list_selected
            )
        )
    }

    private fun displayUnselected(holder: NotesAdapterViewHolder, position: Int) {
        holder.wrapper.setBackgroundColor(ContextCompat.getColor(view.context, R.color.white))
    }

    fun setModel(listNotesModel: ArrayList<NotesModel>) {
        // A shallow copy: later changes to the caller's list do not reach the adapter. The
        // NotesModel objects are shared, so isSelected changes are visible to the caller too.
        mDataList = ArrayList(listNotesModel)
        notifyDataSetChanged()
    }

    fun getModel(position: Int): NotesModel {
        // Throws if setModel has not been called or the position is out of range.
        return mDataList!![position]
    }

    fun resetModel() {
        // After the flags are cleared, notifyDataSetChanged rebinds every row with the white
        // background.
        for (model in mDataList!!) {
            model.isSelected = false
        }
        notifyDataSetChanged()
    }

    fun selectModel(position: Int) {
        // Repeated calls are harmless: the flag stays true and the contains check skips adding the
        // note again.
        mDataList!![position].isSelected = true
        notifyItemChanged(position)
        // An item already in the selected list is not added twice.
        if (mSelectedList != null && !mSelectedList!!.contains(mDataList!![position])) mSelectedList!!.add(mDataList!![position])
    }

    fun toggleModelSelection(position: Int) {
        // For example, an unselected note at position 2 becomes selected and is appended. A second
        // toggle clears the flag and removes it, matched by equals.
        mDataList!![position].isSelected = !mDataList!![position].isSelected
        notifyItemChanged(position)
        if (mDataList!![position].isSelected)
            mSelectedList!!.add(mDataList!![position])
        else
            mSelectedList!!.remove(mDataList!![position])
    }

    fun getSelectedModel(): java.util.ArrayList<NotesModel>? {
        return mSelectedList
    }

    inner class NotesAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textNoteName: TextView = itemView.findViewById(R.id.text_note_name)
        val textNoteDescription: TextView = itemView.findViewById(R.id.text_note_description)
        val wrapper: ConstraintLayout = itemView.findViewById(R.id.list_wrapper)
        val textNoteUpdatedAt: TextView = itemView.findViewById(R.id.text_note_update_at)
        val imageNoteFav: ImageView = itemView.findViewById(R.id.image_note_fav)
        val imageNoteCopy: ImageView = itemView.findViewById(R.id.image_icon_category)
    }

}
