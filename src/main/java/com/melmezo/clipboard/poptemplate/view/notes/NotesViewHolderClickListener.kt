/*
 * Row events an adapter reports, each given the row position.
 */
package com.melmezo.clipboard.poptemplate.view.notes

interface NotesViewHolderClickListener {
    fun onClick(index : Int)
    fun onLongClick(index : Int)
    fun onFavClick(index : Int)
    fun onClipClick(index: Int)
}
