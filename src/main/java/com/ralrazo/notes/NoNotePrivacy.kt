package com.ralrazo.notes

import com.ralrazo.sharing.sync.NoteAddress

/** Keeps no privacy state: no note is private, and marking one does nothing. */
object NoNotePrivacy : NotePrivacy {

    override fun isPrivate(address: NoteAddress) = false

    /**
     * Ignored, so isPrivate stays false afterwards.
     */
    override fun setPrivate(address: NoteAddress, isPrivate: Boolean) = Unit
}
