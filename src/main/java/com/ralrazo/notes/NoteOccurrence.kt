/*
 * Describes one dated run of an event and derives its vault folder, auto-note path and per-day
 * note paths from its dates.
 */
package com.ralrazo.notes

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

data class NoteOccurrence(
    val eventId: String,
    val eventTitle: String,
    val start: LocalDate,
    val end: LocalDate = start,
    val variantName: String? = null,
    val startTime: LocalTime? = null,
    /**
     * Event notes folder name; derived from the event title by default.
     */
    val eventFolder: String = NotesLayout.sanitise(eventTitle),
) {
    val isSpan: Boolean get() = end > start
    val occurrenceFolder: String
        get() = VaultLayout.occurrenceFolder(start, end, variantName)

    val folderPath: String get() = "Events/$eventFolder/$occurrenceFolder"

    val autoNotePath: String
        get() = "$folderPath/${VaultLayout.autoNote(eventTitle)}"

    /** All dates this occurrence spans, inclusive. */
    val days: List<LocalDate> get() {
        // The range is inclusive: a start of 1 May and an end of 3 May give offsets 0..2, so three
        // dates; an end equal to the start gives one.
        return (0..start.daysUntil(end)).map { offset -> start.plus(DatePeriod(days = offset)) }
    }

    fun dayNotePath(date: LocalDate): String {
        // Day numbers count from 1 at the start date, so the third day of a span is number 3.
        val number = start.daysUntil(date) + 1
        return "$folderPath/${VaultLayout.dayNote(number, date)}"
    }
}
