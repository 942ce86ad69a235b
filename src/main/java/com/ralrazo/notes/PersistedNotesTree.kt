package com.ralrazo.notes

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.time.Clock

/**
 * A notes tree backed by an in-memory [MemoryNotesFolder] tree that is serialised to a [NotesBlob]
 * after every change.
 *
 * Loading recreates the in-memory tree by path; missing folders are created on demand, and a blob
 * that cannot be decoded is ignored.
 */
class PersistedNotesTree(
    private val blob: NotesBlob,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // Every change in the tree calls save, which rewrites the whole blob.
    private val root = MemoryNotesFolder("root", clock, onChange = ::save)
    private var loading = false

    // Must stay below the root and loading initialisers, since load uses both and property
    // initialisers run in order.
    init {
        load()
    }

    /** Folder for event notes, created on demand. */
    val events: NotesFolder get() = root.makeFolder(EVENTS)

    /** Folder for ledger notes, created on demand. */
    val ledgers: NotesFolder get() = root.makeFolder(LEDGERS)

    /** A notes location whose event notes live in [events]. */
    fun location(displayName: String): NotesLocation = object : NotesLocation {
        // Without create this only looks the folder up, so it can return null.
        override fun events(create: Boolean): NotesFolder? = if (create) events else root.folder(EVENTS)
        override fun displayName(): String = displayName
        override fun setRoot(uri: String?) {}
        override fun hasPrivateNotes(): Boolean = false
        override fun copyPrivateNotesToRoot() {}
    }

    private fun load() {
        val raw = blob.read() ?: return
        if (raw.isBlank()) return
        // An undecodable blob leaves the tree empty, and the first change then overwrites that
        // blob.
        val entries = runCatching { Json.decodeFromString<List<Entry>>(raw) }.getOrNull() ?: return
        // Restoring documents would otherwise save a half-built tree over the blob after each
        // entry.
        loading = true
        try {
            for (entry in entries) {
                // "a/b/note" gives folders [a, b] and document "note".
                val segments = entry.path.split('/')
                val dir = makeFolderAt(root, segments.dropLast(1)) as? MemoryNotesFolder ?: continue
                (dir.makeDocument(segments.last()) as MemoryNotesDocument)
                    .restore(entry.text, entry.modified)
            }
        } finally {
            // Reset even if restoring throws, so later changes are still saved.
            loading = false
        }
    }

    private fun save() {
        if (loading) return
        val entries = documentsBelow(root).map { (path, document) ->
            Entry(path, document.read(), document.modifiedAtEpochMillis)
        }
        blob.write(Json.encodeToString(entries))
    }

    @Serializable
    private data class Entry(val path: String, val text: String, val modified: Long)

    private companion object {
        const val EVENTS = "Events"
        const val LEDGERS = "Ledgers"
    }
}
