/*
 * Room entity for the category table, also Parcelable through @Parcelize, with a unique index on
 * nama. The secondary constructors pass a null id so Room autogenerates one on insert, and they
 * stamp updatedAt with today's date.
 */
package com.melmezo.clipboard.poptemplate.model.category

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.android.parcel.Parcelize
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

@Parcelize
@Entity(
    tableName = "category", indices = [Index(value = ["nama"], unique = true)]
)
data class CategoryModel(
    @PrimaryKey(autoGenerate = true)
    var id: Long?,

    @ColumnInfo(name = "nama")
    var nama: String?,

    @ColumnInfo(name = "notesCount")
    var notesCount: Int,

    @ColumnInfo(name = "updatedAt")
    var updatedAt: String?,

    @ColumnInfo(name = "ord", defaultValue = "0")
    var ord: Int = 0,


    @Ignore
    var isSelected: Boolean = false
) : Parcelable {
    constructor(name: String) : this(null, name, 0, "") {
        nama = name
        isSelected = false
        getDefaultDate()
    }
    constructor(selected: Boolean) : this(null, "", 0, "") {
        isSelected = selected
        getDefaultDate()
    }
    constructor() : this(null, "", 0, "") {
        getDefaultDate()
    }

    /**
     * Joda's longDate format is locale-dependent text, so updatedAt values do not sort
     * chronologically as strings.
     */
    private fun getDefaultDate() {
        val dt: DateTime = DateTime.now()
        updatedAt = dt.toString(DateTimeFormat.longDate())
    }

}
