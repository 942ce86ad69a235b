package com.ralrazo.notes

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * A notes document backed by a plain `java.io.File`.
 *
 * `write` goes through a sibling temp file and a rename, so the note is replaced by a fully
 * written file rather than edited in place. [address] is the file's absolute path.
 */
internal class FileNotesDocument(
    private val file: File,

    // Writes the text to the temp file before it replaces the note.
    private val sink: (target: File, text: String) -> Unit = { target, text -> target.writeText(text) },
) : NotesDocument {
    override val name: String
        get() = file.name

    override val modifiedAtEpochMillis: Long
        get() = file.lastModified()

    override val address: String
        get() = file.absolutePath

    // A missing file reads as blank rather than failing.
    override fun read(): String = if (file.exists()) file.readText() else ""

    override fun write(text: String) {
        val folder = file.parentFile
        // `mkdirs` so writing a note also creates its folder when that folder is missing.
        folder?.mkdirs()

        // The temp file shares the note's folder, so the move below stays on one filesystem. It is
        // dot-prefixed and does not keep the note's own name.
        val temp = File(folder, "." + file.name + ".writing")
        try {
            sink(temp, text)
            // `REPLACE_EXISTING` lets the move overwrite a note that already exists.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            // On failure the temp file is removed and the note keeps its previous contents. The
            // error still reaches the caller.
            temp.delete()
            throw e
        }
    }

    override fun delete() {
        // A missing file is not an error. The result of `delete` is ignored.
        file.delete()
    }
}
