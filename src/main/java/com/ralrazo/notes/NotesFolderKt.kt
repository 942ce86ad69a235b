package com.ralrazo.notes

/**
 * Resolve a relative path. Returns null if any segment is missing; callers
 * decide whether that means "do nothing" (most reads) or "create" (writes,
 * via [makeFolderAt]).
 */
fun NotesFolder.folderAt(segments: List<String>): NotesFolder? =
    segments.fold(this as NotesFolder?) { folder, name -> folder?.folder(name) }

/** Resolve a relative path, creating missing folders along the way. */
fun NotesFolder.makeFolderAt(segments: List<String>): NotesFolder? =
    segments.fold(this as NotesFolder?) { folder, name -> folder?.makeFolder(name) }

/** Every document below this folder, depth-first, as (relative path, document). */
fun NotesFolder.documentsBelow(
    prefix: String = ""
): List<Pair<String, NotesDocument>> = buildList {
    // A folder's own documents come before its subfolders' documents, e.g. "a.md" then "Sub/b.md";
    // within a level the order is the backend's.
    for (document in documents()) add((prefix + document.name) to document)
    // The prefix gains one segment per level and always ends in '/'.
    for (child in folders()) addAll(child.documentsBelow("$prefix${child.name}/"))
}
