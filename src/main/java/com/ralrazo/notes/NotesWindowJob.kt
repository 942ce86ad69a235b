/*
 * Reconciles a notes vault with a list of wanted generated notes, using the generated store as the
 * record of the text this job last wrote to each path. run places each wanted note, then retires
 * every recorded path that is no longer wanted, then flushes the store once. A document is
 * overwritten whole or deleted only while its content still matches that record; otherwise it is
 * kept, and daily notes get just their section replaced. The outcome counts are summed into one
 * summary.
 */
package com.ralrazo.notes

class NotesWindowJob(
    private val vault: NotesFolder,
    private val generated: GeneratedNotes,
) {
    fun run(wanted: List<GeneratedNote>): NotesWindowSummary {
        var summary = NotesWindowSummary()
        for (note in wanted) summary += place(note)

        // Collected into a set so the subtraction below is a set difference, and because retiring
        // runs after all placements, a path that is both wanted and recorded is never retired.
        val wantedPaths = wanted.mapTo(mutableSetOf<String>(), GeneratedNote::path)
        for (path in generated.paths() - wantedPaths) summary += retire(path)

        // Flushed once, after every place and retire call has updated the store.
        generated.flush()
        return summary
    }

    private fun place(note: GeneratedNote): NotesWindowSummary {
        // A missing folder or document yields null here and falls through to create.
        val existing = document(note.path)?.read()
        if (existing != null) {
            return when {
                // Identical text needs no write, but the record is set so later runs treat the
                // document as still ours.
                existing == note.text -> {
                    generated.set(note.path, note.text)
                    NotesWindowSummary()
                }
                // Content equal to our last write has not been changed since, so the whole
                // document is replaced.
                existing == generated.text(note.path) -> refresh(note)
                else -> {
                    // Edited content: dropping the record makes a later retire keep the document,
                    // and only daily notes get their section swapped.
                    generated.set(note.path, null)
                    refreshSection(note, existing)
                }
            }
        }
        return create(note)
    }

    private fun create(note: GeneratedNote): NotesWindowSummary {
        val segments = note.path.split('/')
        val folder = makeFolderAt(vault, segments.dropLast(1)) ?: return NotesWindowSummary()

        val stale = staleAutoNote(folder, note)
        val document = folder.makeDocument(segments.last()) ?: return NotesWindowSummary()

        // A note left under the event's previous name carries over unless it is still blank.
        if (stale != null && !NotesWindow.isBlankGenerated(stale.read())) {
            document.write(stale.read())
        } else {
            document.write(note.text)
            // Only fresh text is recorded; carried-over content stays unrecorded, so later runs
            // treat it as edited.
            generated.set(note.path, note.text)
        }

        // The old document is deleted and its record cleared even when its content was just
        // copied.
        if (stale != null) forget(segments.dropLast(1), stale)

        return NotesWindowSummary(created = 1)
    }

    private fun forget(folderSegments: List<String>, document: NotesDocument) {
        generated.set(folderSegments.plus(document.name).joinToString("/"), null)
        document.delete()
    }

    private fun staleAutoNote(folder: NotesFolder, note: GeneratedNote): NotesDocument? {
        // Only event notes are matched across renames; a match is another .md document in the same
        // folder whose header has the same event_id and start.
        if (!note.path.startsWith("Events/")) return null
        val key = autoNoteKey(note.text) ?: return null
        val name = note.path.substringAfterLast('/')
        return folder.documents().firstOrNull { doc ->
            doc.name != name && doc.name.endsWith(".md") && autoNoteKey(doc.read()) == key
        }
    }

    /**
     * Reads a header opened by a first line of exactly --- and closed by the next ---, splitting
     * each line at the first ': '. For example, the lines ---, event_id: 7, start: 10:00, --- give
     * (7, 10:00). Lines without ': ' are skipped, and a missing key gives null.
     */
    private fun autoNoteKey(text: String): Pair<String, String>? {
        val lines = text.split('\n')
        if (lines.firstOrNull() != "---") return null
        val header = lines.drop(1).takeWhile { it != "---" }
            .mapNotNull { line ->
                line.split(": ", limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
            }.toMap()
        val eventId = header["event_id"] ?: return null
        val start = header["start"] ?: return null
        return eventId to start
    }

    private fun refresh(note: GeneratedNote): NotesWindowSummary {
        val document = document(note.path) ?: return NotesWindowSummary()
        document.write(note.text)
        generated.set(note.path, note.text)
        return NotesWindowSummary(refreshed = 1)
    }

    private fun refreshSection(note: GeneratedNote, existing: String): NotesWindowSummary {
        // A null result or no change leaves the document untouched and uncounted.
        if (!note.path.startsWith("Daily/")) return NotesWindowSummary()
        val updated = NotesWindow.replaceSection(existing, note.text)
            ?: return NotesWindowSummary()
        if (updated == existing) return NotesWindowSummary()
        document(note.path)?.write(updated)
        return NotesWindowSummary(refreshed = 1)
    }

    private fun retire(path: String): NotesWindowSummary {
        // Read before the record is cleared, since it is the only copy of what we last wrote.
        val ourLastWord = generated.text(path)
        generated.set(path, null)
        val document = document(path) ?: return NotesWindowSummary()
        // Any difference, including having no record at all, counts the document as used and keeps
        // it.
        if (document.read() != ourLastWord) {
            return NotesWindowSummary(keptAsUsed = 1)
        }
        document.delete()
        pruneEmptyFolders(path)
        return NotesWindowSummary(deleted = 1)
    }

    private fun pruneEmptyFolders(path: String) {
        val parents = path.split('/').dropLast(1)
        // Daily notes keep their top two folder levels and other notes their top three. For
        // Events/A/B/C/x.md the walk checks Events/A/B/C, then Events/A/B, and stops at the first
        // non-empty folder.
        val shallowest = if (parents.first() == "Daily") 2 else 3
        for (depth in parents.size downTo shallowest) {
            val folder = folderAt(vault, parents.take(depth)) ?: continue
            if (folder.folders().isNotEmpty() || folder.documents().isNotEmpty()) return
            folder.delete()
        }
    }

    /**
     * Resolves a slash path by walking folders for every segment except the last.
     */
    private fun document(path: String): NotesDocument? {
        val segments = path.split('/')
        return folderAt(vault, segments.dropLast(1))?.document(segments.last())
    }

    /**
     * Adds two summaries field by field, which gives the += in run its meaning.
     */
    private operator fun NotesWindowSummary.plus(other: NotesWindowSummary) = NotesWindowSummary(
        created = created + other.created,
        refreshed = refreshed + other.refreshed,
        deleted = deleted + other.deleted,
        keptAsUsed = keptAsUsed + other.keptAsUsed,
    )
}
