/*
 * Keeps the last synced version for each record id in memory; setting a null entry removes it, so
 * entry returns null again.
 */
package com.ralrazo.notes

import com.ralrazo.sharing.sync.SyncedVersion

/**
 * An in-memory [NoteLedger], keyed by record id.
 */
class MemoryNoteLedger : NoteLedger {
    private val synced = LinkedHashMap<String, SyncedVersion>()

    override fun entry(recordId: String): SyncedVersion? = synced[recordId]

    override fun set(recordId: String, entry: SyncedVersion?) {
        if (entry == null) synced.remove(recordId) else synced[recordId] = entry
    }
}
