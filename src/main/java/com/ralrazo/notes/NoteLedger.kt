package com.ralrazo.notes

import com.ralrazo.sharing.sync.SyncedVersion

/**
 * Stores the last synced version of each note, keyed by record id.
 */
interface NoteLedger {
    fun entry(recordId: String): SyncedVersion?
    fun set(recordId: String, entry: SyncedVersion?)

    /**
     * Null when no entry is stored for this record id.
     */
    fun get(recordId: String): String? = entry(recordId)?.fingerprint

    /**
     * A null fingerprint removes the stored entry instead of saving one.
     */
    fun setFingerprint(recordId: String, fingerprint: String?) {
        set(recordId, fingerprint?.let(::SyncedVersion))
    }

    /** No-op by default; implementations may override. */
    fun flush() {}
}
