/*
 * Translates between synced notes and the flat string fields of a shared record. The record id
 * carries the note's address so address() can recover it, and rebuild() reverses fields() by
 * reading back the same keys. saysPrivacy lets a reader tell a record without a privacy field from
 * one saying false.
 */
package com.ralrazo.sharing.sync

import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.text.Charsets.UTF_8

/** How a note is kept as a [SharedRecord]: its record id and its fields. */
object NoteMapping {
    private const val PREFIX = "note:"
    private const val BODY = "body"
    private const val MADE_FROM = "madeFrom"
    private const val AUTHOR = "author"
    private const val PRIVATE = "private"

    /** `note:<event id>:<path>`, both parts URL-encoded so neither holds a colon. */
    fun recordId(address: NoteAddress): String =
        PREFIX + URLEncoder.encode(address.eventId, UTF_8) + ":" + URLEncoder.encode(address.path, UTF_8)

    /** The note address of a record id, or null when the id is not a note's. */
    fun address(id: String): NoteAddress? {
        if (!id.startsWith(PREFIX)) return null
        // Both parts are URL-encoded, so a literal colon appears only as the separator and a valid
        // id splits into exactly two parts; for example, note:e1:Plan.md gives e1 and Plan.md.
        val parts = id.removePrefix(PREFIX).split(':')
        if (parts.size != 2) return null
        // A malformed percent escape makes URLDecoder throw, which runCatching turns into null.
        return runCatching {
            NoteAddress(URLDecoder.decode(parts[0], UTF_8), URLDecoder.decode(parts[1], UTF_8))
        }.getOrNull()
    }

    /** The record fields of [note]; its privacy goes only to a co-device. */
    fun fields(note: SyncedNote, toCoDevice: Boolean): Map<String, String> = buildMap {
        put(BODY, note.body)
        put(MADE_FROM, note.madeFrom)
        note.author?.let { put(AUTHOR, it) }
        if (toCoDevice) put(PRIVATE, note.isPrivate.toString())
    }

    /** Whether the record carries the note's privacy. */
    fun saysPrivacy(record: SharedRecord): Boolean = PRIVATE in record.fields

    /** The note a record holds, or null when it is not a whole note. */
    fun rebuild(record: SharedRecord): SyncedNote? {
        val address = address(record.seriesId) ?: return null
        // A record without a body is not a note. A missing madeFrom becomes an empty string, and a
        // missing or non-"true" privacy field reads as not private.
        val body = record.fields[BODY] ?: return null
        return SyncedNote(
            address = address,
            body = body,
            madeFrom = record.fields[MADE_FROM].orEmpty(),
            isPrivate = record.fields[PRIVATE] == "true",
            author = record.fields[AUTHOR],
        )
    }

    /** The member who last wrote the record. */
    fun writer(record: SharedRecord): String? = record.writer
}
