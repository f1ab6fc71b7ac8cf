/*
 * Receives a row's position and name on a tap or long press.
 */
package com.melmezo.clipboard.poptemplate.view.home

interface HomeViewHolderClickListener {

    fun onClick(index: Int, name: String)
    fun onLongClick(index: Int, name: String)
}
