/*
 * Returns today's date minus 13 years as year, month and day, with the month shifted from
 * zero-based to 1–12.
 */
package app.date

import java.util.Calendar
import java.util.Date

fun getDefaultBirthDate(): List<Int> {
    val calendar = Calendar.getInstance()
    calendar.time = Date()
    calendar.add(Calendar.YEAR, -13)
    calendar.time
    return listOf(
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DATE)
    )
}
