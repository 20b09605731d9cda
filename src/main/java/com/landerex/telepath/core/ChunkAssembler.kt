package com.landerex.telepath.core

/**
 * Reassembles large text payloads that arrive split into several envelopes.
 *
 * Each chunk carries a shared packageUUID / packageCount / packageIndex. Feed
 * every incoming envelope through [feed] before dispatch: chunks are stored and
 * [feed] returns null until the last missing index arrives, at which point it
 * returns one reassembled envelope the normal dispatch path can handle.
 * Non-chunked envelopes pass straight through.
 *
 * Stale partial assemblies are evicted after a timeout so a lost chunk cannot
 * leave buffered chunks around forever.
 */
class ChunkAssembler(private val timeoutMs: Long = REASSEMBLY_TIMEOUT_MS) {

    private class Pending(val total: Int, val first: Envelope) {
        val parts = HashMap<Int, String>()
        var received = 0
        val startedAt = System.currentTimeMillis()
    }

    private val pending = HashMap<String, Pending>()

    /**
     * Returns the envelope to dispatch: the input unchanged for non-chunked envelopes,
     * the reassembled envelope when the final chunk completes a group, or null
     * while chunks are still accumulating.
     */
    fun feed(env: Envelope, now: Long = System.currentTimeMillis()): Envelope? {
        sweepExpired(now)
        val uuid = env.packageUUID
        val total = env.packageCount?.toIntOrNull() ?: 0
        if (uuid.isNullOrEmpty() || total <= 1) return env
        val index = env.packageIndex?.toIntOrNull() ?: -1
        if (index < 0 || index >= total) return null

        val group = pending.getOrPut(uuid) { Pending(total, env) }
        if (index >= group.total) return null
        if (!group.parts.containsKey(index)) {
            group.parts[index] = env.data.orEmpty()
            group.received++
        }
        if (group.received < group.total) return null

        pending.remove(uuid)
        return group.first.copy(data = (0 until group.total).joinToString("") { group.parts.getValue(it) })
    }

    /** Evict partial groups that never completed. */
    private fun sweepExpired(now: Long) {
        if (pending.isEmpty()) return
        val iter = pending.entries.iterator()
        while (iter.hasNext()) {
            if (now - iter.next().value.startedAt >= timeoutMs) iter.remove()
        }
    }

    fun clear() { pending.clear() }

    /** Number of buffered partial groups. */
    internal val pendingCount: Int get() = pending.size
}
