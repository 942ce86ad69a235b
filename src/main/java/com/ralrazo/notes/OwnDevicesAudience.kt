/*
 * An audience sent to the co-device that shares every event and accepts every edit.
 */
package com.ralrazo.notes

import com.ralrazo.models.EventSeries

object OwnDevicesAudience : NoteAudience {
    override val toCoDevice = true
    override fun sharesEvent(event: EventSeries) = true
    override fun accepts(event: EventSeries, writer: String?, author: String?) = true
}
