/*
 * Three-way reconciliation for a single note. decide compares the local body and the remote record
 * with the ledger's last synced version, picks one NoteAction and returns the ledger entry to keep
 * after it. When both sides changed, it calls merge, which diffs each side against the last synced
 * text with hunks, a longest-common-subsequence diff. Non-colliding changes are combined; anything
 * else is a conflict. Fingerprints come only from the caller's function.
 */
package com.ralrazo.sharing.sync

/**
 * Decides what to do with one note, comparing the body on disk and the remote record with the
 * version both last held, by fingerprint.
 */
object NoteReconciler {

    /** The action to take, and the ledger entry to keep afterwards (null: gone from both). */
    data class Decision(val action: NoteAction, val ledger: SyncedVersion?)

    fun decide(
        local: String?,
        synced: SyncedVersion?,
        remote: RemoteNote,
        check: NoteCheck,
        fingerprintOf: (String) -> String,
    ): Decision {
        fun version(text: String, madeFrom: String? = null, madeFromText: String? = null) =
            SyncedVersion(fingerprintOf(text), text, madeFrom, madeFromText)

        /**
         * Deleted and Absent both give a null remote body, so a deleted record compares like a
         * missing local note.
         */
        val remoteBody = (remote as? RemoteNote.Present)?.body
        val localPrint = local?.let(fingerprintOf)
        // With neither a record nor a tombstone, the last synced version no longer stands for
        // the remote side, and the local note goes out as new.
        val last = synced.takeIf { remote != RemoteNote.Absent }
        /**
         * Equal bodies, including both null, need no action. The last version is kept only while
         * its fingerprint still matches, a fresh one is made otherwise, and a null local body
         * leaves no ledger entry.
         */
        if (local == remoteBody) {
            val kept = local?.let { last?.takeIf { it.fingerprint == localPrint } ?: version(it) }
            return Decision(NoteAction.Nothing, kept)
        }
        val remoteChanged = when (remote) {
            RemoteNote.Absent -> false
            // A tombstone counts as a remote change only if something had been synced before.
            RemoteNote.Deleted -> last != null
            is RemoteNote.Present -> last == null || fingerprintOf(remote.body) != last.fingerprint
        }
        /**
         * With no last version, both sides count as changed, so a first sync of two different
         * bodies reaches the both-changed branches.
         */
        val localChanged = last == null || localPrint != last.fingerprint
        val outgoing = check == NoteCheck.FULL
        val publish = { body: String ->
            Decision(NoteAction.Publish(body, last?.fingerprint.orEmpty()), version(body, last?.fingerprint, last?.text))
        }
        return when {
            // Only the local side changed.
            !remoteChanged -> when {
                // An INCOMING check never sends anything out, so a local-only change keeps the old
                // entry, synced rather than last, for the next FULL check.
                !outgoing -> Decision(NoteAction.Nothing, synced)
                local == null -> Decision(NoteAction.Withdraw, null)
                else -> publish(local)
            }
            // Only the remote side changed.
            !localChanged ->
                if (remoteBody == null) Decision(NoteAction.Remove, null)
                else Decision(NoteAction.Write(remoteBody), version(remoteBody))
            // A remote edit outlives a local delete.
            local == null -> Decision(NoteAction.Write(remoteBody!!), version(remoteBody))
            // As with a local-only change, an INCOMING check leaves an edit on both sides
            // unresolved and the ledger unchanged.
            !outgoing -> Decision(NoteAction.Nothing, synced)
            // A local edit outlives the record's deletion.
            remoteBody == null -> publish(local)
            else -> {
                // Without the last synced text there is no base, and a failed merge also gives
                // null; either way the note becomes a Conflict, and the remote body is recorded as
                // synced.
                val merged = last?.text?.let { merge(it, local, remoteBody) }
                    ?: return Decision(NoteAction.Conflict(local, remoteBody), version(remoteBody))
                val remotePrint = fingerprintOf(remoteBody)
                // madeFrom is the remote body's fingerprint, so the published merge names the
                // record version it was built on.
                Decision(NoteAction.Merge(merged, remotePrint), version(merged, remotePrint, remoteBody))
            }
        }
    }

    /** One change to the base: its lines [start, end) replaced by [lines]. */
    private data class Hunk(val start: Int, val end: Int, val lines: List<String>)

    /**
     * A line-based three-way merge of [local] and [remote] against [base], or null when their
     * changes touch the same or neighbouring lines and differ.
     */
    private fun merge(base: String, local: String, remote: String): String? {
        /**
         * Splitting on '\n' keeps a trailing empty element for text ending in a newline, so
         * joining with '\n' restores that final newline exactly.
         */
        val lines = base.split('\n')
        val mine = hunks(lines, local.split('\n'))
        val theirs = hunks(lines, remote.split('\n'))
        val out = mutableListOf<String>()
        var at = 0
        var i = 0
        var j = 0
        while (i < mine.size || j < theirs.size) {
            // Gather the changes of both sides that overlap or touch, starting from the earliest.
            val a = mutableListOf<Hunk>()
            val b = mutableListOf<Hunk>()
            // The hunk with the earliest start opens a group; on a tie the local hunk goes first.
            val first =
                if (j == theirs.size || i < mine.size && mine[i].start <= theirs[j].start) mine[i++].also { a += it }
                else theirs[j++].also { b += it }
            var end = first.end
            while (true) {
                val next = when {
                    i < mine.size && mine[i].start <= end -> mine[i++].also { a += it }
                    j < theirs.size && theirs[j].start <= end -> theirs[j++].also { b += it }
                    else -> break
                }
                end = maxOf(end, next.end)
            }
            if (a.isNotEmpty() && b.isNotEmpty() && a != b) return null
            // When both sides made the same hunks, applying one side's list is enough.
            for (hunk in a.ifEmpty { b }) {
                // Unchanged base lines between the previous hunk and this one are copied before
                // its replacement lines.
                out += lines.subList(at, hunk.start)
                out += hunk.lines
                at = hunk.end
            }
        }
        out += lines.subList(at, lines.size)
        return out.joinToString("\n")
    }

    /** The changes that turn [base] into [other], found through their longest common subsequence. */
    private fun hunks(base: List<String>, other: List<String>): List<Hunk> {
        // common[i][j] is the length of the longest common subsequence of base from i and other
        // from j; the extra last row and column stay 0 for the empty suffix.
        val common = Array(base.size + 1) { IntArray(other.size + 1) }
        for (i in base.indices.reversed()) for (j in other.indices.reversed()) {
            common[i][j] =
                if (base[i] == other[j]) common[i + 1][j + 1] + 1
                else maxOf(common[i + 1][j], common[i][j + 1])
        }
        val hunks = mutableListOf<Hunk>()
        var i = 0
        var j = 0
        while (i < base.size || j < other.size) {
            if (i < base.size && j < other.size && base[i] == other[j]) {
                i++
                j++
                continue
            }
            val start = i
            val from = j
            while ((i < base.size || j < other.size) && !(i < base.size && j < other.size && base[i] == other[j])) {
                // Taking a line of other is preferred while it keeps the subsequence as long as
                // skipping a base line would, so insertions come before deletions within a hunk;
                // the loop stops at the next matching pair.
                if (j < other.size && (i == base.size || common[i][j + 1] >= common[i + 1][j])) j++ else i++
            }
            // start == i marks a pure insertion before base line i, and an empty lines list marks
            // a deletion.
            hunks += Hunk(start, i, other.subList(from, j))
        }
        return hunks
    }
}
