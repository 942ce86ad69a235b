package com.ralrazo.notes

/**
 * An in-memory document. It carries a modification time taken from the clock, like a real file.
 */
class MemoryNotesDocument(
    override val name: String,
    private val clock: () -> Long,
    private val parent: MemoryNotesFolder,
    private val onChange: () -> Unit = {},
) : NotesDocument {
    private var text = ""

    // A new document takes its time at creation, before any write.
    override var modifiedAtEpochMillis: Long = clock()
        private set

    override fun read() = text

    override fun write(text: String) {
        this.text = text
        modifiedAtEpochMillis = clock()
        // Reported after both text and time are set, so listeners see the new state.
        onChange()
    }

    /** Sets the text and modification time without reporting a change. */
    internal fun restore(text: String, modifiedAtEpochMillis: Long) {
        this.text = text
        this.modifiedAtEpochMillis = modifiedAtEpochMillis
    }

    override fun delete() = parent.forget(this)
}
