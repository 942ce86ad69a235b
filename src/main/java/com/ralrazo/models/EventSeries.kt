package com.ralrazo.models

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

/** How an event's occurrences lie on the calendar. */
enum class EventKind { SINGLE_DAY, DATE_SPAN }

/** Whether occurrences of this kind run over a range of days. */
val EventKind.isDateSpan: Boolean get() = this == EventKind.DATE_SPAN

/**
 * A calendar event series. Its first occurrence runs from [startDate] to [endDate]; every later
 * occurrence lasts as many days. [ownerId] and [editableBy] are member ids.
 */
data class EventSeries(
    val id: String,
    val title: String,
    val startDate: LocalDate,
    val endDate: LocalDate = startDate,
    val kind: EventKind = EventKind.SINGLE_DAY,
    val ownerId: String? = null,
    val editableBy: Set<String> = emptySet(),
)

/** The last day of this series' occurrence that starts on [start]. */
fun EventSeries.spanEndDateFor(start: LocalDate): LocalDate =
    start.plus(DatePeriod(days = startDate.daysUntil(endDate)))
