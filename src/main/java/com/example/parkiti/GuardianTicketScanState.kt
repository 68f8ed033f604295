/*
 * Holds at most one pending ticket scan tied to an owner key. `start` opens one only when none is
 * pending and its inputs are valid. `receive` stores the first non-blank QR contents, and
 * `confirmationToResume` returns the scan once contents exist. A call with a different or blank
 * owner key discards the pending scan.
 */
package com.example.parkiti

class GuardianTicketScanState {
    data class PendingScan(
        val parkingId: Int,
        val parkingName: String,
        val forExit: Boolean,
        val ownerKey: String,
        val qrContent: String? = null
    )

    var pending: PendingScan? = null
        private set

    fun start(parkingId: Int, parkingName: String, forExit: Boolean, ownerKey: String): Boolean {
        if (pending != null || parkingId <= 0 || parkingName.isBlank() || ownerKey.isBlank()) return false
        pending = PendingScan(parkingId, parkingName, forExit, ownerKey)
        return true
    }

    /**
     * Unlike `start`, this replaces any existing scan, but it ignores a scan with a non-positive
     * id or a blank name or key.
     */
    fun restore(scan: PendingScan) {
        if (scan.parkingId > 0 && scan.parkingName.isNotBlank() && scan.ownerKey.isNotBlank()) {
            pending = scan
        }
    }

    fun receive(contents: String, ownerKey: String): PendingScan? {
        val current = forOwner(ownerKey) ?: return null
        if (contents.isBlank() || current.qrContent != null) return null
        val updated = current.copy(qrContent = contents)
        pending = updated
        return updated
    }

    fun confirmationToResume(ownerKey: String): PendingScan? =
        forOwner(ownerKey)?.takeIf { !it.qrContent.isNullOrBlank() }

    fun clear() {
        pending = null
    }

    private fun forOwner(ownerKey: String): PendingScan? {
        val current = pending ?: return null
        // A mismatch clears the scan rather than just ignoring it, so a call with key "b" on a
        // scan owned by "a" leaves nothing pending even for "a".
        if (current.ownerKey != ownerKey || ownerKey.isBlank()) {
            clear(); return null
        }
        return current
    }
}
