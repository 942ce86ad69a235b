package com.ralrazo.notes

import kotlin.io.encoding.Base64
import org.layeredencryption.Cascade
import org.layeredencryption.CryptoProvider

/**
 * Transparent per-folder encryption: every document body under [inner] is sealed at rest with
 * [Cascade] under [key]. Document names stay plaintext (they're listing metadata) and are bound to
 * the sealed body as associated data; subfolders seal recursively under the same key.
 */
class SealedNotesFolder(
    private val inner: NotesFolder,
    private val key: ByteArray,
    private val provider: CryptoProvider,
) : NotesFolder {

    override val name: String get() = inner.name
    override fun folder(name: String): NotesFolder? = inner.folder(name)?.let { sealed(it) }
    override fun document(name: String): NotesDocument? = inner.document(name)?.let { Sealed(it) }
    override fun folders(): List<NotesFolder> = inner.folders().map { sealed(it) }
    override fun documents(): List<NotesDocument> = inner.documents().map { Sealed(it) }
    override fun makeFolder(name: String): NotesFolder? = inner.makeFolder(name)?.let { sealed(it) }
    override fun makeDocument(name: String): NotesDocument? = inner.makeDocument(name)?.let { Sealed(it) }
    override fun delete() = inner.delete()

    /**
     * Subfolders are wrapped too, so documents at any depth are sealed under the same key.
     */
    private fun sealed(folder: NotesFolder) = SealedNotesFolder(folder, key, provider)

    private inner class Sealed(private val document: NotesDocument) : NotesDocument {
        override val name: String get() = document.name
        override val modifiedAtEpochMillis: Long get() = document.modifiedAtEpochMillis

        // The document name is the associated data, so a body moved under another name fails to
        // open.
        override fun read(): String {
            val envelope = document.read()
            // An empty body reads as empty text without decrypting.
            if (envelope.isEmpty()) return ""
            // An undecryptable body fails the read, so it is never taken for an empty one.
            return Cascade.open(
                provider, key,
                Base64.decode(envelope),
                name.encodeToByteArray(),
            ).decodeToString()
        }

        // The inner document only ever holds the Base64 sealed envelope, never the plaintext.
        override fun write(text: String) {
            document.write(
                Base64.encode(
                    Cascade.seal(provider, key, text.encodeToByteArray(), name.encodeToByteArray())
                )
            )
        }

        override fun delete() = document.delete()
    }
}

/**
 * Moves the documents whose names match [which] from [from] into [into]. A document is copied
 * only if [into] has none of that name yet; the source is deleted once [into] holds a document
 * of that name.
 */
fun moveDocuments(from: NotesFolder, into: NotesFolder, which: (String) -> Boolean) {
    for (document in from.documents().filter { which(it.name) }) {
        // A document already in into is never overwritten.
        if (into.document(document.name) == null) {
            into.makeDocument(document.name)?.write(document.read())
        }
        // If makeDocument returned null, the source is kept.
        if (into.document(document.name) != null) document.delete()
    }
}
