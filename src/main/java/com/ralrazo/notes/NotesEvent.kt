package com.ralrazo.notes

/** Just what the notes layer needs from an event. */
data class NotesEvent(val id: String?, val title: String)
