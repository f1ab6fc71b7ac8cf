/*
 * Mutable holder pairing a note id with its title, category name and description.
 */
package com.melmezo.clipboard.poptemplate.model

class DialogItemModel(
    var notesId: Long,
    var title: String,
    var categoryName: String,
    var description: String
)
