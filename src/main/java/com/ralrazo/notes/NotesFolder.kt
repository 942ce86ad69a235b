package com.ralrazo.notes

/**
 * One folder in the notes tree.
 */
interface NotesFolder {
    /**
     * documentsBelow joins this name with '/' to build relative paths, so a name containing '/'
     * would add a segment there.
     */
    val name: String

    /** Direct child folder with this name, or null. Never creates. */
    fun folder(name: String): NotesFolder?
    /** Direct child document with this name, or null. Never creates. */
    fun document(name: String): NotesDocument?
    /** Direct child folders. Order is the backend's; callers sort if they care. */
    fun folders(): List<NotesFolder>
    /** Direct child documents. */
    fun documents(): List<NotesDocument>

    /**
     * Create a direct child folder, or return the existing one with that
     * name. Null when the backend refuses.
     */
    fun makeFolder(name: String): NotesFolder?
    /** Create an empty child document with this name; null on refusal. */
    fun makeDocument(name: String): NotesDocument?

    /** Remove this folder and everything in it. */
    fun delete()
}

/**
 * Resolve a relative path. Returns null if any segment is missing; callers
 * decide whether that means "do nothing" (most reads) or "create" (writes,
 * via [makeFolderAt]).
 */
fun folderAt(root: NotesFolder, segments: List<String>): NotesFolder? =
    segments.fold(root as NotesFolder?) { folder, name -> folder?.folder(name) }

/** Resolve a relative path, creating missing folders along the way. */
fun makeFolderAt(root: NotesFolder, segments: List<String>): NotesFolder? =
    segments.fold(root as NotesFolder?) { folder, name -> folder?.makeFolder(name) }

/** Every document below this folder, depth-first, as (relative path, document). */
fun documentsBelow(
    folder: NotesFolder,
    prefix: String = ""
): List<Pair<String, NotesDocument>> = buildList {
    // A folder's own documents come before its subfolders' documents, e.g. "a.md" then "Sub/b.md";
    // within a level the order is the backend's.
    for (document in folder.documents()) add((prefix + document.name) to document)
    // The prefix gains one segment per level and always ends in '/'.
    for (child in folder.folders()) addAll(documentsBelow(child, "$prefix${child.name}/"))
}
