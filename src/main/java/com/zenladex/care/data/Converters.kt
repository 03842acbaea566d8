/*
 * Room type converters for nullable LocalDate columns, where null maps to null in both directions.
 */
package com.zenladex.care.data

import androidx.room.TypeConverter
import java.time.LocalDate

/** Stores dates as epoch days. */
class Converters {
    @TypeConverter
    fun fromDate(date: LocalDate?): Long? = date?.toEpochDay()

    @TypeConverter
    fun toDate(day: Long?): LocalDate? = day?.let { LocalDate.ofEpochDay(it) }
}
