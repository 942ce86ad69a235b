package com.ralrazo.notes

import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.sync.NoteAction
import com.ralrazo.sharing.sync.NoteAddress
import com.ralrazo.sharing.sync.NoteCheck
import com.ralrazo.sharing.sync.NoteMapping
import com.ralrazo.sharing.sync.NoteReconciler
import com.ralrazo.sharing.sync.RemoteNote
import com.ralrazo.sharing.sync.SharedRecord
import com.ralrazo.sharing.sync.SyncEngine
import com.ralrazo.sharing.sync.SyncState
import com.ralrazo.sharing.sync.SyncedNote
import com.ralrazo.sharing.sync.SyncedVersion

/**
 * Brings each event's notes files and the sync state into agreement — every
 * note of an event is one [SharedRecord]. One pass decides, for each address
 * that is on disk or recorded in the sync state for an event, what should
 * happen and does it.
 *
 * The body-level decision is [NoteReconciler]'s.
 */
class NoteSync(
    private val store: EventNotesStore,
    private val ledgerFor: (roomCalendarId: String) -> NoteLedger,
    private val events: () -> List<EventSeries>,
    private val fingerprint: (body: String) -> String,
    private val audience: NoteAudience = OwnDevicesAudience,
    private val privacy: NotePrivacy = NoNotePrivacy,
    /** This device's member id, used as the author of notes that have none yet. */
    private val selfId: () -> String? = { null }
) {
    fun applyIncoming(engine: SyncEngine): NoteSyncSummary {
        // Every entry point migrates first. When this returns false, nothing is read or changed
        // and an empty summary is returned.
        if (!inNewLayout()) return NoteSyncSummary()
        val byId = eventsById()
        val addresses = recordedAddresses(engine.state)
        // Only addresses the sync state knows of are checked, so a note that exists only on disk
        // is not published by an incoming pass.
        return pass(engine, NoteCheck.INCOMING, addresses, byId)
    }

    fun checkAll(engine: SyncEngine): NoteSyncSummary {
        if (!inNewLayout()) return NoteSyncSummary()
        val byId = eventsById()
        val onDisk = byId.values.flatMap { event ->
            store.notesOf(notesEvent(event)).keys.map { NoteAddress(event.id, it) }
        }
        // The set settles an address once even when it is both on disk and recorded.
        val addresses = (onDisk + recordedAddresses(engine.state)).toSet()
        return pass(engine, NoteCheck.FULL, addresses, byId)
    }

    fun checkEvent(engine: SyncEngine, eventId: String): NoteSyncSummary {
        if (!inNewLayout()) return NoteSyncSummary()
        // Narrowing the map makes pass skip recorded addresses of every other event.
        val byId = eventsById().filterKeys { it == eventId }
        val event = byId[eventId] ?: return NoteSyncSummary()
        val onDisk = store.notesOf(notesEvent(event)).keys.map { NoteAddress(eventId, it) }
        val recorded = recordedAddresses(engine.state).filter { it.eventId == eventId }
        return pass(engine, NoteCheck.FULL, (onDisk + recorded).toSet(), byId)
    }

    /**
     * Checks the first event whose sanitised title matches the sanitised
     * [eventTitle], for callers that know an event only by its title.
     */
    fun checkTitle(engine: SyncEngine, eventTitle: String): NoteSyncSummary {
        val name = NotesLayout.sanitise(eventTitle)
        // If several titles sanitise to the same name, the first in events() order wins.
        val event = eventsById().values.firstOrNull { NotesLayout.sanitise(it.title) == name }
            ?: return NoteSyncSummary()
        return checkEvent(engine, event.id)
    }

    private fun inNewLayout(): Boolean = store.migrateIfNeeded(events())

    private fun pass(
        engine: SyncEngine,
        check: NoteCheck,
        addresses: Collection<NoteAddress>,
        byId: Map<String, EventSeries>
    ): NoteSyncSummary {
        val ledger = ledgerFor(engine.store.calendarId)
        val tombstones = engine.state.tombstonedIds()
        var summary = NoteSyncSummary()
        for (address in addresses) {
            // Addresses of unknown events, or of events with a blank title, are skipped.
            val event = byId[address.eventId] ?: continue
            // An unreachable link is left alone: neither removed nor published.
            if (store.isUnreachableLink(notesEvent(event), address.path)) continue
            summary += settle(engine, ledger, check, address, event, tombstones)
        }
        // The ledger is flushed once, after every address is settled. If a settle throws, nothing
        // from this pass is flushed.
        ledger.flush()
        return summary
    }

    private fun settle(
        engine: SyncEngine,
        ledger: NoteLedger,
        check: NoteCheck,
        address: NoteAddress,
        event: EventSeries,
        tombstones: Set<String>
    ): NoteSyncSummary {
        val recordId = NoteMapping.recordId(address)
        val record = engine.state.record(recordId)
        // A note this audience shouldn't get is withdrawn; the local file is kept.
        // sharesNote is checked first, privacy second.
        if (!sharesNote(event, address)) return withdraw(engine, ledger, recordId, record)
        // Privacy is taken from the record only for a co-device audience.
        if (audience.toCoDevice && record != null && NoteMapping.saysPrivacy(record)) {
            // A record that can't be rebuilt marks the note as not private.
            privacy.setPrivate(address, NoteMapping.rebuild(record)?.isPrivate ?: false)
        }
        // A record the audience doesn't accept from its writer or author is refused.
        if (record != null) {
            val writer = NoteMapping.writer(record)
            if (!audience.accepts(event, writer, NoteMapping.rebuild(record)?.author)) {
                return refuse(engine, ledger, address, event, record, check)
            }
        }

        val version = ledger.entry(recordId)
        val synced = version?.let { normalised(it) }
        val remote = remoteOf(engine.state, recordId, tombstones)
        val decision = NoteReconciler.decide(
            local = localText(event, address.path),
            synced = synced,
            remote = remote,
            check = check,
            fingerprintOf = fingerprint
        )
        // The file or record is changed first and the ledger second. A null decision.ledger clears
        // the entry.
        val summary = act(engine, ledger, address, event, decision.action)
        ledger.set(recordId, decision.ledger)
        return summary
    }

    private fun act(
        engine: SyncEngine,
        ledger: NoteLedger,
        address: NoteAddress,
        event: EventSeries,
        action: NoteAction
    ): NoteSyncSummary = when (action) {
        NoteAction.Nothing -> NoteSyncSummary()
        is NoteAction.Write -> {
            write(event, address.path, action.body)
            NoteSyncSummary(written = 1)
        }
        NoteAction.Remove -> {
            store.removeAt(notesEvent(event), address.path)
            NoteSyncSummary(removed = 1)
        }
        is NoteAction.Publish -> {
            publish(engine, address, action.body, action.madeFrom)
            NoteSyncSummary(published = 1)
        }
        NoteAction.Withdraw -> {
            engine.delete(NoteMapping.recordId(address))
            // A withdrawal is a change sent out, so it counts as published.
            NoteSyncSummary(published = 1)
        }
        is NoteAction.Merge -> {
            write(event, address.path, action.body)
            publish(engine, address, action.body, action.madeFrom)
            // The merged body is both written and published, but only published and merged are
            // counted.
            NoteSyncSummary(published = 1, merged = 1)
        }
        is NoteAction.Conflict -> {
            keepBoth(engine, ledger, address, event, action)
            NoteSyncSummary(conflicts = 1)
        }
    }

    /**
     * Keeps both sides of a conflict: the local body goes to a new conflict
     * copy, which is published and recorded in the ledger, and the remote
     * body is written at the original path.
     */
    private fun keepBoth(
        engine: SyncEngine,
        ledger: NoteLedger,
        address: NoteAddress,
        event: EventSeries,
        conflict: NoteAction.Conflict
    ) {
        val copy = NoteAddress(address.eventId, conflictPath(event, address.path))
        write(event, copy.path, conflict.local)
        // The copy is published as a new note with an empty madeFrom, and its ledger entry is set
        // straight away so the next pass finds it already in sync.
        publish(engine, copy, conflict.local, madeFrom = "")
        ledger.set(
            NoteMapping.recordId(copy),
            SyncedVersion(fingerprint(conflict.local), conflict.local)
        )
        // The remote body goes to the original path last, after the local body is safe in the
        // copy. That path's ledger entry is set afterwards by settle from the decision.
        write(event, address.path, conflict.remote)
    }

    // For "Trip.md" the candidates are "Trip (conflict).md", then "Trip (conflict 2).md", "Trip
    // (conflict 3).md" and so on, stopping at the first with nothing on disk. A path without ".md"
    // still gets ".md" added.
    private fun conflictPath(event: EventSeries, path: String): String {
        val stem = path.removeSuffix(".md")
        var candidate = "$stem (conflict).md"
        var n = 2
        while (store.readAt(notesEvent(event), candidate) != null) {
            candidate = "$stem (conflict ${n++}).md"
        }
        return candidate
    }

    private fun publish(engine: SyncEngine, address: NoteAddress, body: String, madeFrom: String) {
        val recordId = NoteMapping.recordId(address)
        val record = engine.state.record(recordId)
        // An edit keeps the record's existing author; only a note with no
        // author yet takes this device.
        val author = record?.let { NoteMapping.rebuild(it)?.author } ?: selfId()
        val note = SyncedNote(
            address = address,
            body = body,
            madeFrom = madeFrom,
            isPrivate = privacy.isPrivate(address),
            author = author
        )
        engine.edit(recordId, NoteMapping.fields(note, audience.toCoDevice))
    }

    /**
     * Whether the note should be shared at all: the audience must share the
     * event, and a private note is shared only with a co-device audience.
     */
    private fun sharesNote(event: EventSeries, address: NoteAddress): Boolean =
        audience.sharesEvent(event) && (audience.toCoDevice || !privacy.isPrivate(address))

    /**
     * Clears the ledger entry and deletes the record, unless the record was
     * authored by someone other than this device. The file is never touched.
     */
    private fun withdraw(
        engine: SyncEngine,
        ledger: NoteLedger,
        recordId: String,
        record: SharedRecord?
    ): NoteSyncSummary {
        ledger.set(recordId, null)
        if (record == null) return NoteSyncSummary()
        val author = NoteMapping.rebuild(record)?.author
        // A record with no author is deleted. One whose author differs from selfId(), including
        // when selfId() is null, is kept.
        if (author != null && author != selfId()) return NoteSyncSummary()
        engine.delete(recordId)
        return NoteSyncSummary(published = 1)
    }

    /**
     * Handles a record the audience refused. Incoming passes change nothing.
     * On a full check, a note authored by this device that still has a local
     * body gets that body published over the refused one, made from the
     * refused body's fingerprint, and the ledger is updated to match.
     */
    private fun refuse(
        engine: SyncEngine,
        ledger: NoteLedger,
        address: NoteAddress,
        event: EventSeries,
        record: SharedRecord,
        check: NoteCheck
    ): NoteSyncSummary {
        val author = NoteMapping.rebuild(record)?.author
        val local = localText(event, address.path)
        if (check == NoteCheck.INCOMING || author != selfId() || local == null) {
            return NoteSyncSummary()
        }
        // When the record can't be rebuilt, madeFrom is empty.
        val refused = NoteMapping.rebuild(record)?.body?.let(fingerprint) ?: ""
        publish(engine, address, local, madeFrom = refused)
        ledger.set(
            NoteMapping.recordId(address),
            SyncedVersion(fingerprint(local), local)
        )
        return NoteSyncSummary(published = 1)
    }

    private fun write(event: EventSeries, path: String, body: String) {
        store.writeAt(notesEvent(event), path, body)
    }

    /**
     * The note's body on disk, or null when there is none, when the
     * description file is empty, or when the body is a blank generated one.
     */
    private fun localText(event: EventSeries, path: String): String? {
        val text = store.readAt(notesEvent(event), path) ?: return null
        // Only the description file treats an empty body as no note. Any other empty file is an
        // empty body.
        if (path == "Description.md" && text.isEmpty()) return null
        return text.takeIf { !NotesWindow.isBlankGenerated(it) }
    }

    /**
     * An entry whose fingerprint slot doesn't hold 64 hex characters is
     * treated as holding the body, and is rebuilt from it.
     */
    private fun normalised(entry: SyncedVersion): SyncedVersion =
        if (FINGERPRINT.matches(entry.fingerprint)) entry
        else SyncedVersion(fingerprint(entry.fingerprint), entry.fingerprint)

    private fun remoteOf(
        state: SyncState,
        recordId: String,
        tombstones: Set<String>
    ): RemoteNote {
        val record = state.record(recordId)
        if (record != null) {
            // A record that can't be rebuilt is treated like a missing one, falling through to the
            // tombstone check.
            NoteMapping.rebuild(record)?.let { return RemoteNote.Present(it.body, it.madeFrom) }
        }
        return if (recordId in tombstones) RemoteNote.Deleted else RemoteNote.Absent
    }

    /**
     * Every note address the sync state knows of: live records and tombstones.
     */
    private fun recordedAddresses(state: SyncState): List<NoteAddress> {
        // Live records are addressed by seriesId. Ids that map to no address are dropped.
        val live = state.noteRecords().mapNotNull { NoteMapping.address(it.seriesId) }
        val dead = state.tombstonedIds().mapNotNull { NoteMapping.address(it) }
        return live + dead
    }

    // Events with a blank title are left out of every pass.
    private fun eventsById(): Map<String, EventSeries> =
        events().filter { it.title.isNotBlank() }.associateBy { it.id }

    private operator fun NoteSyncSummary.plus(other: NoteSyncSummary) = NoteSyncSummary(
        written = written + other.written,
        removed = removed + other.removed,
        published = published + other.published,
        conflicts = conflicts + other.conflicts,
        merged = merged + other.merged
    )

    private companion object {
        val FINGERPRINT = Regex("^[0-9a-f]{64}$")
    }
}
