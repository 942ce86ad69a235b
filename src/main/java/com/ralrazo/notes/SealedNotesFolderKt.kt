@file:JvmName("SealedNotesFolderKt")

package com.ralrazo.notes

/**
 * Moves the documents whose names match [which] from [from] into [into]. A document is copied
 * only if [into] has none of that name yet; the source is deleted once [into] holds a document
 * of that name.
 */
fun moveDocuments(from: NotesFolder, into: NotesFolder, which: (String) -> Boolean) {
    for (document in from.documents().filter { which(it.name) }) {
        // A document already in into is never overwritten.
        if (into.document(document.name) == null) {
            into.makeDocument(document.name)?.write(document.read())
        }
        // If makeDocument returned null, the source is kept.
        if (into.document(document.name) != null) document.delete()
    }
}
