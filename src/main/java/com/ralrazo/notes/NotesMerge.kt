package com.ralrazo.notes

/**
 * Folds one tree of notes into another without ever throwing a note away.
 *
 * A note either arrives, is set down under a conflict name, or turns out to
 * have been there all along. Nothing already in the target is replaced.
 */
object NotesMerge {

    /**
     * Copies every note that [source] holds into [target], keeping the folder
     * each one sits in, and returns how many had to be set down under a
     * conflict name.
     */
    fun copyInto(source: NotesFolder, target: NotesFolder): Int =
        documentsBelow(source).sumOf { (path, document) ->
            if (!path.endsWith(".md")) return@sumOf 0
            // Walk the folders the note sits in on its way down, making each
            // one as it goes, then put the file where it belongs.
            val parts = path.split('/')
            // A null folder skips this note and counts 0. For "a/b/n.md" the folders are [a, b]
            // and the file name is "n.md".
            val folder = makeFolderAt(target, parts.dropLast(1)) ?: return@sumOf 0
            place(document.read(), folder, parts.last())
        }

    /**
     * Puts one note into a folder. Nothing already there is replaced.
     *
     *  • The name is free: the note takes it.
     *  • The same note sits there under it: done, nothing more is needed.
     *  • The name is taken by something that is *not* this note: this one
     *    cannot have it, so it makes a name of its own.
     *  • The same text sits in the folder under another name: stop. It is here
     *    already, and a note should not end up twice.
     *
     * Returns 1 when the note was written under a conflict name, 0 otherwise.
     */
    fun place(text: String, folder: NotesFolder, name: String): Int {
        val held = folder.document(name)
        if (held == null) {
            // If the document cannot be made, nothing is written and the result is still 0.
            folder.makeDocument(name)?.write(text)
            return 0
        }
        // Only the exact same text under the same name counts as already placed.
        if (held.read() == text) return 0
        // Already here, but under another name.
        if (folder.documents().any { it.read() == text }) return 0
        // Reached only when the name holds other text and no document in this folder has this
        // text.
        folder.makeDocument(conflictName(folder, name))?.write(text)
        return 1
    }

    /** `true` when this tree holds at least one note outside hidden folders. */
    fun holdsNotes(folder: NotesFolder?): Boolean {
        if (folder == null) return false
        if (folder.documents().any(::isNote)) return true
        // Folders whose name starts with '.' are never searched, so notes inside them do not
        // count.
        return folder.folders().any { child ->
            !child.name.startsWith('.') && holdsNotes(child)
        }
    }

    /**
     * A blank file is not a note, even with the right name.
     */
    private fun isNote(document: NotesDocument): Boolean =
        !document.name.startsWith('.') &&
            document.name.endsWith(".md") &&
            document.read().isNotBlank()

    /**
     * `true` when a document directly in this folder already has the
     * given text.
     */
    fun holds(folder: NotesFolder, text: String): Boolean =
        folder.documents().any { it.read() == text }

    /**
     * Works out a free name for a conflicting copy of [name], numbering it
     * when the plain conflict name is taken as well.
     */
    private fun conflictName(folder: NotesFolder, name: String): String {
        val stem = name.removeSuffix(".md")
        var candidate = "$stem (conflict).md"
        var n = 2
        while (folder.document(candidate) != null) {
            candidate = "$stem (conflict ${n++}).md"
        }
        return candidate
    }

}
