package com.ralrazo.notes

/**
 * An in-memory [GeneratedNotes]: a map from path to text. `flush()` keeps the
 * default and does nothing.
 */
class MemoryGeneratedNotes : GeneratedNotes {
    private val written = LinkedHashMap<String, String>()

    override fun text(path: String): String? = written[path]

    override fun set(path: String, text: String?) {
        if (text == null) written.remove(path) else written[path] = text
    }

    /**
     * A copy of the keys, so callers may set or remove paths while iterating.
     */
    override fun paths(): Set<String> = written.keys.toSet()
}
