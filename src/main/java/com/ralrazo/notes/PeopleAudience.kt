/*
 * An audience not sent to the co-device that shares the events the reaches predicate selects and
 * accepts the edits that mayEdit permits.
 */
package com.ralrazo.notes

import com.ralrazo.models.EventSeries

class PeopleAudience(private val reaches: (EventSeries) -> Boolean) : NoteAudience {
    override val toCoDevice = false
    override fun sharesEvent(event: EventSeries) = reaches(event)
    override fun accepts(event: EventSeries, writer: String?, author: String?) =
        mayEdit(event, writer, author)

    companion object {
        // An unknown writer or author allows the edit; otherwise the writer must be the author,
        // the event owner, or listed in editableBy.
        fun mayEdit(event: EventSeries, writer: String?, author: String?): Boolean {
            if (writer == null || author == null) return true
            if (writer == author) return true
            if (writer == event.ownerId) return true
            return writer in event.editableBy
        }
    }
}
