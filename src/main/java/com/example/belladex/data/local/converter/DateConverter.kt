/*
 * Stores LocalDate as ISO year-month-day text and parses it back, keeping nulls null.
 */
package com.example.belladex.data.local.converter

import androidx.room.TypeConverter
import java.time.LocalDate

class DateConverter {
    @TypeConverter fun encode(date: LocalDate?): String? = date?.toString()
    @TypeConverter fun decode(date: String?): LocalDate? = date?.let(LocalDate::parse)
}
