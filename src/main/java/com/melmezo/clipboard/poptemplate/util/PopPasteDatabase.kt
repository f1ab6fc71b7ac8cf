/*
 * Room database with the NotesModel and CategoryModel tables at version 7, one DAO for each, and
 * Converters for Date columns.
 */
package com.melmezo.clipboard.poptemplate.util

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.melmezo.clipboard.poptemplate.model.category.CategoryModel
import com.melmezo.clipboard.poptemplate.model.category.CategoryModelDao
import com.melmezo.clipboard.poptemplate.model.notes.NotesModel
import com.melmezo.clipboard.poptemplate.model.notes.NotesModelDao

/**
 * Entity changes need a version bump; schema export is off.
 */
@Database(entities = arrayOf(NotesModel::class, CategoryModel::class),exportSchema = false, version = 7)
@TypeConverters(Converters::class)
abstract class PopPasteDatabase :RoomDatabase(){
    abstract fun categoryDao(): CategoryModelDao
    abstract fun notesDao():NotesModelDao
}
