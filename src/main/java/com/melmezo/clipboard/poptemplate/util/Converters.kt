/*
 * Room type converters that turn nullable epoch-millisecond Long values into java.sql.Date and
 * back, passing null through unchanged.
 */
package com.melmezo.clipboard.poptemplate.util

import androidx.room.TypeConverter
import java.sql.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date?
    {
        return value?.let{Date(it)}
    }

    @TypeConverter
    fun toTimestamp(date: Date?) :Long?{
        return date?.time
    }
}
