package com.ralrazo.notes

/** One generated note: its path and the text it holds. */
data class GeneratedNote(val path: String, val text: String)
