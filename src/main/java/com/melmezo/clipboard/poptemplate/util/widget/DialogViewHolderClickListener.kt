/*
 * Reports the index of an item clicked within a dialog view.
 */
package com.melmezo.clipboard.poptemplate.util.widget

interface DialogViewHolderClickListener {
    fun onClick(index: Int)
}
