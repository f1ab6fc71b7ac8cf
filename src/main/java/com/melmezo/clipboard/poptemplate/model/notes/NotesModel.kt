/*
 * Room entity for the notes table, also Parcelable so a whole note can travel in a Bundle or
 * Intent. The secondary constructors, which Room ignores, fill in defaults: a null id so the
 * autoGenerate key assigns one, ord 0, not favourite and not selected. They also stamp updatedAt
 * with the current time.
 */
package com.melmezo.clipboard.poptemplate.model.notes

import android.os.Parcelable

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import kotlinx.android.parcel.Parcelize

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

@Parcelize
@Entity(tableName = "notes")
data class NotesModel(
    @PrimaryKey(autoGenerate = true) var id : Long?,
    var categoryId : Long,
    var title: String,
    var content: String,
    var updatedAt: String,
    var favorite: Boolean,
    var ord: Int,
    var isSelected: Boolean
) : Parcelable {


    @Ignore
    constructor(
        categoryId: Long,
        title: String,
        content: String
    )  : this(
        null,
        categoryId,
        title,
        content,
        "", false, 0, false
    ) {
        generateDefaultDate()
    }

    @Ignore
    constructor(
        id : Long,
        categoryId : Long,
        title: String,
        content: String,
        ord: Int
    )  : this(
        null,
        categoryId,
        title,
        content,
        "", false, 0, false

    ) {
        // Set after delegation because the primary call passes null and 0; this keeps the id and
        // ord the caller chose.
        this.id = id
        this.ord = ord
        generateDefaultDate()
    }

    @Ignore
    constructor()  : this(
        null,
        0,
        "",
        "",
        "", false, 0, false
    ) {
        generateDefaultDate()
    }

    fun generateDefaultDate() {
        // Stored as text in the device locale's short format, not as epoch millis, so sorting this
        // column compares strings rather than times.
        updatedAt = DateTime.now().toString(DateTimeFormat.shortDateTime())
    }


}
