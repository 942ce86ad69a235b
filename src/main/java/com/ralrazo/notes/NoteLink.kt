/*
 * Serializable record tying an event id to a note path and address.
 */
package com.ralrazo.notes

import kotlinx.serialization.Serializable

@Serializable
data class NoteLink(val eventId: String, val path: String, val address: String)
