/*
 * Tests NoteReconciler.decide, which weighs the local text, the last SyncedVersion and the remote
 * state to pick a NoteAction and the version to record. It also tests NoteMapping's record ids and
 * fields through a SyncEngine and SyncState. decide defaults to a FULL check against a synced base
 * of four lines. version builds the expected SyncedVersion for a text, with the fingerprint and
 * text it was made from when a publish or merge built it on another version.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.NoteCheck.FULL
import com.ralrazo.sharing.sync.NoteCheck.INCOMING
import com.ralrazo.sharing.sync.NoteReconciler.Decision
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NoteReconcilerTest {
    // A readable stand-in for a fingerprint: the decisions only compare them.
    private val print = { text: String -> "#$text" }
    private val base = "a\nb\nc\nd\n"
    private val synced = SyncedVersion("#$base", base)

    private fun decide(local: String?, remote: RemoteNote, check: NoteCheck = FULL, last: SyncedVersion? = synced) =
        NoteReconciler.decide(local, last, remote, check, print)
    private fun present(body: String) = RemoteNote.Present(body, "")
    private fun version(text: String, madeFrom: String? = null, madeFromText: String? = null) =
        SyncedVersion("#$text", text, madeFrom, madeFromText)

    @Test
    fun `a change on one side goes to the other`() {
        // An unchanged remote with a local change publishes the local text on base's fingerprint.
        // A remote change is written locally, a remote delete removes the local note, and a local
        // delete withdraws the remote one. The last two record no version.
        assertEquals(
            Decision(NoteAction.Publish("x\n", "#$base"), version("x\n", "#$base", base)),
            decide("x\n", present(base)),
        )
        assertEquals(Decision(NoteAction.Write("x\n"), version("x\n")), decide(base, present("x\n")))
        assertEquals(Decision(NoteAction.Remove, null), decide(base, RemoteNote.Deleted))
        assertEquals(Decision(NoteAction.Withdraw, null), decide(null, present(base)))
        // A new note on either side.
        assertEquals(Decision(NoteAction.Publish("x\n", ""), version("x\n", null, null)), decide("x\n", RemoteNote.Absent, last = null))
        assertEquals(Decision(NoteAction.Write("x\n"), version("x\n")), decide(null, present("x\n"), last = null))
    }

    @Test
    fun `equal sides settle without an action`() {
        // Equal sides need no action. The recorded version follows the shared text, or null when
        // neither side has a note.
        assertEquals(Decision(NoteAction.Nothing, synced), decide(base, present(base)))
        assertEquals(Decision(NoteAction.Nothing, version("x\n")), decide("x\n", present("x\n")))
        assertEquals(Decision(NoteAction.Nothing, null), decide(null, RemoteNote.Deleted))
        assertEquals(Decision(NoteAction.Nothing, null), decide(null, RemoteNote.Absent))
    }

    @Test
    fun `changes on both sides merge by line or conflict`() {
        // Local changed the first line, remote the last. Lines that far apart merge into A b c D.
        // The Merge carries the remote fingerprint it builds on, and the new version records the
        // remote text as its base.
        assertEquals(
            Decision(NoteAction.Merge("A\nb\nc\nD\n", "#a\nb\nc\nD\n"), version("A\nb\nc\nD\n", "#a\nb\nc\nD\n", "a\nb\nc\nD\n")),
            decide("A\nb\nc\nd\n", present("a\nb\nc\nD\n")),
        )
        // Both add the same line and each adds one of its own, apart.
        assertEquals(
            NoteAction.Merge("a\nb\nnew\nc\nd\nmine\n", "#a\nb\nnew\nc\nd\n"),
            decide("a\nb\nnew\nc\nd\nmine\n", present("a\nb\nnew\nc\nd\n")).action,
        )
        // Changes to neighbouring lines overlap.
        assertEquals(NoteAction.Conflict("a\nB\nc\nd\n", "a\nb\nC\nd\n"), decide("a\nB\nc\nd\n", present("a\nb\nC\nd\n")).action)
        // Without the synced text there is nothing to merge against.
        val bare = SyncedVersion("#$base")
        // With no base text, the conflict holds local then remote text, and the remote text
        // becomes the synced version.
        assertEquals(
            Decision(NoteAction.Conflict("A\nb\nc\nd\n", "a\nb\nc\nD\n"), version("a\nb\nc\nD\n")),
            decide("A\nb\nc\nd\n", present("a\nb\nc\nD\n"), last = bare),
        )
    }

    @Test
    fun `an edit outlives a delete on the other side`() {
        // A missing local note gets a changed remote rewritten. A local edit against a remote
        // delete is published again, so edits outlive deletes.
        assertEquals(Decision(NoteAction.Write("x\n"), version("x\n")), decide(null, present("x\n")))
        assertEquals(NoteAction.Publish("x\n", "#$base"), decide("x\n", RemoteNote.Deleted).action)
        assertEquals(NoteAction.Publish("x\n", ""), decide("x\n", RemoteNote.Deleted, last = null).action)
    }

    @Test
    fun `an incoming pass never sends a local change`() {
        // INCOMING takes only remote changes. Local edits, local deletes, both-side changes and
        // edits against remote deletes all leave the synced version unchanged. Only a remote
        // change with the local text still at base is written.
        assertEquals(Decision(NoteAction.Nothing, synced), decide("x\n", present(base), INCOMING))
        assertEquals(Decision(NoteAction.Nothing, synced), decide(null, present(base), INCOMING))
        assertEquals(Decision(NoteAction.Nothing, synced), decide("A\nb\nc\nd\n", present("a\nb\nc\nD\n"), INCOMING))
        assertEquals(Decision(NoteAction.Nothing, synced), decide("x\n", RemoteNote.Deleted, INCOMING))
        assertEquals(Decision(NoteAction.Write("x\n"), version("x\n")), decide(base, present("x\n"), INCOMING))
    }

    @Test
    fun `record ids round-trip note addresses and records rebuild notes`() {
        // Ids survive colons, slashes, spaces, plus and percent in addresses. Ids without the note
        // prefix, with an extra colon-separated part, or with a bad percent escape give null.
        for (address in listOf(NoteAddress("e:1", "2026-12-16 -- Wed/Plan a+b%.md"), NoteAddress("e", "Plan.md"))) {
            assertEquals(address, NoteMapping.address(NoteMapping.recordId(address)))
        }
        assertNull(NoteMapping.address("event:e1"))
        assertNull(NoteMapping.address("note:a:b:c"))
        assertNull(NoteMapping.address("note:%zz:b"))

        // With toCoDevice = false, privacy and author are left out: the rebuilt note is not
        // private, its writer is the engine's user bob, and saysPrivacy is false. With toCoDevice
        // = true both come back as sent.
        val note = SyncedNote(NoteAddress("e1", "Plan.md"), "body", "#old", isPrivate = true, author = "alice")
        val state = SyncState()
        val engine = SyncEngine(state, SharedCalendar("room"), "bob")
        val id = NoteMapping.recordId(note.address)
        engine.edit(id, NoteMapping.fields(note, toCoDevice = false))
        val record = state.record(id)!!
        assertEquals(note.copy(isPrivate = false), NoteMapping.rebuild(record))
        assertEquals("bob", NoteMapping.writer(record))
        assertEquals(false, NoteMapping.saysPrivacy(record))
        engine.edit(id, NoteMapping.fields(note, toCoDevice = true))
        assertEquals(note, NoteMapping.rebuild(state.record(id)!!))
        assertEquals(listOf(id), state.noteRecords().map { it.seriesId })

        // An event record rebuilds to no note. Deleting leaves a tombstone and drops the record
        // from noteRecords, and editing the id again clears the tombstone.
        engine.edit("event:e1", mapOf("title" to "Trip"))
        assertNull(NoteMapping.rebuild(state.record("event:e1")!!))
        engine.delete(id)
        assertEquals(setOf(id), state.tombstonedIds())
        assertEquals(listOf<SharedRecord>(), state.noteRecords())
        engine.edit(id, NoteMapping.fields(note, toCoDevice = true))
        assertEquals(setOf<String>(), state.tombstonedIds())
    }
}
