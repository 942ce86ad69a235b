package com.ralrazo.notes

import com.ralrazo.models.EventSeries
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.spanEndDateFor
import kotlinx.datetime.LocalDate

/** Just what the notes layer needs from an event. */
data class NotesEvent(val id: String?, val title: String)

fun notesEvent(event: EventSeries): NotesEvent = NotesEvent(event.id, event.title)

/** Resolves this event's occurrence folder on a given date. */
fun EventSeries.occurrenceFolder(
    date: LocalDate,
    variantName: String? = null
): OccurrenceFolder {
    // Date-span kinds end on spanEndDateFor(date); every other kind starts and ends on the same
    // date.
    val end = if (kind.isDateSpan) spanEndDateFor(date) else date
    return OccurrenceFolder(date, end, variantName)
}
