/*
 * Holds a note's raw markdown, scope and modification time; its path defaults to the filename.
 */
package com.ralrazo.notes

data class NoteFile(
    val filename: String,
    val scope: NoteScope,
    val rawMarkdown: String,
    val modifiedAtEpochMillis: Long,
    val isRepeatingMaster: Boolean = false,
    val path: String = filename,
    val link: LinkInfo? = null,
)
