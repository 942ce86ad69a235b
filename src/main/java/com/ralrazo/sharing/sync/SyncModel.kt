/*
 * Data passed between the sync pieces: addresses and ledger versions on the local side, the shared
 * note and RemoteNote on the remote side, and NoteAction as NoteReconciler's verdict that a sync
 * pass carries out. The remote side has three cases, so a tombstone can be told from a record that
 * never existed.
 */
package com.ralrazo.sharing.sync

/** Where a note lives: its event and its path below the event's notes folder. */
data class NoteAddress(val eventId: String, val path: String)

/**
 * What both sides held when a note was last synced: the body's [fingerprint] and [text], and, for
 * a body this device published or merged, the fingerprint and text it was made from.
 */
data class SyncedVersion(
    val fingerprint: String,
    val text: String? = null,
    val madeFrom: String? = null,
    val madeFromText: String? = null,
)

/** A note as a shared record holds it. [madeFrom] is the fingerprint the body was made from. */
data class SyncedNote(
    val address: NoteAddress,
    val body: String,
    val madeFrom: String,
    val isPrivate: Boolean,
    val author: String?,
)

/** INCOMING applies what came in; FULL also sends local changes out. */
enum class NoteCheck { INCOMING, FULL }

/** The shared side of a note. */
sealed interface RemoteNote {
    data class Present(val body: String, val base: String) : RemoteNote
    /** The record was deleted and left a tombstone. */
    data object Deleted : RemoteNote
    /** There is no record and no tombstone. */
    data object Absent : RemoteNote
}

/** What a sync pass does with one note. */
sealed interface NoteAction {
    /**
     * Nothing is also returned when only the ledger entry changes, since decide pairs it with a
     * kept or fresh version.
     */
    data object Nothing : NoteAction
    /** Write the remote body to disk. */
    data class Write(val body: String) : NoteAction
    /** Delete the note on disk. */
    data object Remove : NoteAction
    /** Send the local body out. */
    data class Publish(val body: String, val madeFrom: String) : NoteAction
    /** Delete the record. */
    data object Withdraw : NoteAction
    /** Write the merged body to disk and send it out. */
    data class Merge(val body: String, val madeFrom: String) : NoteAction
    /** Both sides changed the same lines: keep both bodies. */
    data class Conflict(val local: String, val remote: String) : NoteAction
}
