package com.ralrazo.notes

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Generated notes whose path-to-text map lives as a JSON document in a folder the caller names.
 *
 * The map is loaded lazily and, once loaded, read from memory. [flush] skips the write outright
 * when nothing changed.
 */
class FolderGeneratedNotes(
    private val folder: () -> NotesFolder?,
    private val name: String,
) : GeneratedNotes {
    private var written: MutableMap<String, String>? = null
    private var dirty = false

    override fun text(path: String): String? = loaded()[path]

    override fun set(path: String, text: String?) {
        val map = loaded()
        val before = map[path]
        if (text == null) map.remove(path) else map[path] = text
        // Writing the same text, or removing a path that is absent, leaves `dirty` unchanged.
        if (before != text) dirty = true
    }

    override fun paths(): Set<String> = loaded().keys.toSet()

    override fun flush() {
        if (!dirty) return
        // With no folder, `dirty` stays true, so a later flush tries again.
        val file = folder()?.makeDocument(name) ?: return
        file.write(JSON.encodeToString(loaded().toMap()))
        dirty = false
    }

    /**
     * The document is read at most once. Later changes on disk are not seen.
     */
    private fun loaded(): MutableMap<String, String> = written ?: read().also { written = it }

    private fun read(): MutableMap<String, String> {
        val file = folder()?.document(name) ?: return mutableMapOf()
        val text = file.read()
        if (text.isBlank()) return mutableMapOf()
        return try {
            JSON.decodeFromString<Map<String, String>>(text).toMutableMap()
        } catch (_: Throwable) {
            mutableMapOf()
        }
    }

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
