/*
 * Presents a disk directory as a NotesFolder, wrapping subdirectories as FileNotesFolder and files
 * as FileNotesDocument. Lookups and creation return null when the entry is missing or is the other
 * kind, and listings come back sorted by name.
 */
package com.ralrazo.notes

import java.io.File

/** A folder backed by a directory on disk. */
internal class FileNotesFolder(private val dir: File) : NotesFolder {
    override val name: String get() = dir.name

    /**
     * A file with this name gives null, not a folder.
     */
    override fun folder(name: String): NotesFolder? =
        dir.resolve(name).takeIf { it.isDirectory }?.let(::FileNotesFolder)

    override fun document(name: String): NotesDocument? =
        dir.resolve(name).takeIf { it.isFile }?.let(::FileNotesDocument)

    override fun folders(): List<NotesFolder> =
        children().filter { it.isDirectory }.map(::FileNotesFolder)

    override fun documents(): List<NotesDocument> =
        children().filter { it.isFile }.map(::FileNotesDocument)

    override fun makeFolder(name: String): NotesFolder? {
        val child = dir.resolve(name)
        child.mkdirs()
        return if (child.isDirectory) FileNotesFolder(child) else null
    }

    override fun makeDocument(name: String): NotesDocument? {
        val child = dir.resolve(name)
        // An existing file is left untouched, and creation errors are swallowed, so a failure
        // shows up only as null below.
        if (!child.exists()) runCatching { dir.mkdirs(); child.createNewFile() }
        return if (child.isFile) FileNotesDocument(child) else null
    }

    override fun delete() {
        dir.deleteRecursively()
    }

    // Sorted by name so listings come back in a deterministic order.
    private fun children(): List<File> = dir.listFiles()?.sortedBy { it.name } ?: emptyList()
}
