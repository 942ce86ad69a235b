package com.ralrazo.notes

import com.ralrazo.sharing.sync.SyncedVersion
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A [NoteLedger] kept as a document in the notes folder, read once and then held.
 */
class FolderNoteLedger(private val folder: () -> NotesFolder?, private val name: String) : NoteLedger {

    /** Loaded from the file on first use, then kept. */
    private var synced: MutableMap<String, SyncedVersion>? = null

    /** Whether anything has changed since it was last written, so [flush] can skip a clean one. */
    private var dirty = false

    override fun entry(recordId: String): SyncedVersion? = loaded()[recordId]

    override fun set(recordId: String, entry: SyncedVersion?) {
        val map = loaded()
        val before = map[recordId]
        if (entry == null) map.remove(recordId) else map[recordId] = entry
        // Compared after the change, so storing an equal entry or removing one that was absent
        // (null to null) leaves the ledger clean.
        if (before != entry) dirty = true
    }

    /**
     * Writes the whole ledger back to its document, if anything has changed since the last write.
     */
    override fun flush() {
        if (!dirty) return
        // Without a folder or document this returns with dirty still set, so a later flush tries
        // again.
        val file = folder()?.makeDocument(name) ?: return
        file.write(JSON.encodeToString(
            JsonObject.serializer(),
            JsonObject(
                loaded().mapValues { (_, entry) ->
                    JSON.encodeToJsonElement(Stored.serializer(), Stored.of(entry))
                }
            )
        ))
        // Cleared only once write returns; if it throws, the ledger stays dirty.
        dirty = false
    }

    /** The ledger as it is on the folder, read once then held. */
    private fun loaded(): MutableMap<String, SyncedVersion> = synced ?: read().also { synced = it }

    private fun read(): MutableMap<String, SyncedVersion> {
        // This empty map is held like any other result, so the document is not looked for again.
        val file = folder() ?: return mutableMapOf()
        val text = file.document(name)?.read() ?: return mutableMapOf()
        if (text.isBlank()) return mutableMapOf()
        // A document that fails to parse is read as an empty ledger instead of throwing.
        return runCatching {
            JSON.decodeFromString(MapSerializer(String.serializer(), JsonElement.serializer()), text)
                // Read the older bare-fingerprint entries too.
                .mapValues { (_, value) -> entryOf(value) }
                .toMutableMap()
        }.getOrElse { mutableMapOf() }
    }

    /** A JSON string is an old fingerprint; an object is a fingerprint with its notes. */
    private fun entryOf(value: JsonElement): SyncedVersion =
        if (value is JsonPrimitive) SyncedVersion(value.content)
        else JSON.decodeFromJsonElement(Stored.serializer(), value).toVersion()

    /**
     * How a ledger entry is written: the fingerprint together with the note texts it was made from.
     */
    @Serializable
    private class Stored(
        @SerialName("f") val fingerprint: String,
        @SerialName("t") val text: String? = null,
        @SerialName("mf") val madeFrom: String? = null,
        @SerialName("mt") val madeFromText: String? = null,
    ) {
        fun toVersion() = SyncedVersion(fingerprint, text, madeFrom, madeFromText)

        companion object {
            fun of(entry: SyncedVersion) =
                Stored(entry.fingerprint, entry.text, entry.madeFrom, entry.madeFromText)
        }
    }

    private companion object {
        /**
         * With explicitNulls off, null fields are left out, so a fingerprint-only entry is written
         * as {"f": ...}. Absent fields read back as their null defaults, and unknown keys are
         * skipped.
         */
        val JSON = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }
}
