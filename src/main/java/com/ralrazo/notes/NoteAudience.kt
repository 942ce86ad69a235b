package com.ralrazo.notes

import com.ralrazo.models.EventSeries

/**
 * The people a note is addressed to.
 */
interface NoteAudience {

    /** Whether this audience reaches the co-device. */
    val toCoDevice: Boolean

    /** Whether the given event's audience is part of this one. */
    fun sharesEvent(event: EventSeries): Boolean

    /**
     * Whether a note on the given event, with this writer and author, reaches the audience.
     */
    fun accepts(event: EventSeries, writer: String?, author: String?): Boolean
}
