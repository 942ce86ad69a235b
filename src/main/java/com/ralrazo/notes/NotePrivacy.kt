/*
 * Reads and records whether a note address is marked private.
 */
package com.ralrazo.notes

import com.ralrazo.sharing.sync.NoteAddress

interface NotePrivacy {
    fun isPrivate(address: NoteAddress): Boolean
    fun setPrivate(address: NoteAddress, isPrivate: Boolean)
}
