/*
 * Holds the records of one shared calendar in memory and lets member engines change them.
 * SyncState keeps live records and tombstones apart, so a reader can tell a deleted record from
 * one never made. SyncEngine stamps each edit with its member as writer. The linked collections
 * keep insertion order for listings.
 */
package com.ralrazo.sharing.sync

/**
 * One record of a shared calendar. [seriesId] is the record's id (a note record's is the id that
 * [NoteMapping.recordId] gives); [writer] is the member whose engine last edited it.
 */
data class SharedRecord(val seriesId: String, val fields: Map<String, String>, val writer: String?)

/** The shared calendar an engine syncs. */
data class SharedCalendar(val calendarId: String)

/** The records of a shared calendar as they stand, and the ids of those deleted. */
class SyncState {
    private val records = LinkedHashMap<String, SharedRecord>()
    private val tombstones = LinkedHashSet<String>()

    fun record(id: String): SharedRecord? = records[id]

    /** The live records that hold notes. */
    fun noteRecords(): List<SharedRecord> =
        records.values.filter { NoteMapping.address(it.seriesId) != null }

    fun tombstonedIds(): Set<String> = tombstones.toSet()

    internal fun put(record: SharedRecord) {
        // Putting a record clears its tombstone, so a deleted id comes back live and an id is
        // never both live and tombstoned.
        records[record.seriesId] = record
        tombstones -= record.seriesId
    }

    internal fun remove(id: String) {
        records.remove(id)
        // A tombstone is left even when no record existed for the id.
        tombstones += id
    }
}

/**
 * One member's engine on a [SyncState]. Engines of several members on one state act as their
 * devices; what one edits, the others see at once.
 */
class SyncEngine(val state: SyncState, val store: SharedCalendar, private val member: String) {

    /** Creates or replaces the record [recordId] with [fields], written by this engine's member. */
    fun edit(recordId: String, fields: Map<String, String>) {
        state.put(SharedRecord(recordId, fields, member))
    }

    /** Removes the record [recordId], leaving a tombstone; a later [edit] brings it back. */
    fun delete(recordId: String) {
        state.remove(recordId)
    }
}
