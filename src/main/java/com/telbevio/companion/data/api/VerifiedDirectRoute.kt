/*
 * Lets a caller use a candidate Network only after a background probe of a URL over it has
 * succeeded, caching the outcome per network/url pair. select resets state when the pair changes
 * and starts at most one probe at a time through dispatch. The instance monitor guards all state,
 * and results for a replaced pair are dropped.
 */
package com.telbevio.companion.data.api

import android.net.Network
import android.os.SystemClock

class VerifiedDirectRoute(
    private val probe: (Network, String) -> Boolean,
    private val dispatch: (() -> Unit) -> Unit,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private data class Key(val network: Network, val url: String)

    private var key: Key? = null
    private var checkedAt: Long? = null
    private var healthy = false
    private var checking = false

    /**
     * Returns [candidate] only while a recent background probe of it against [url] succeeded;
     * otherwise schedules a new probe (if none is running) and returns null.
     */
    @Synchronized
    fun select(candidate: Network?, url: String): Network? {
        val next = candidate?.let { Key(it, url) }
        if (key != next) {
            key = next
            checkedAt = null
            healthy = false
            checking = false
        }
        next ?: return null

        val age = checkedAt?.let { now() - it }
        // Successes are trusted for 15 s and failures retried after 5 s; a failure checked 6 s ago
        // is stale and starts a new probe.
        val fresh = age != null && age < if (healthy) RecheckInterval else FailureRecheckInterval
        if (!fresh && !checking) {
            checking = true
            dispatch {
                val result = try {
                    probe(next.network, next.url)
                } catch (_: Exception) {
                    false
                }
                synchronized(this) {
                    // Ignore results for a network/url pair that has since been replaced.
                    if (key == next) {
                        healthy = result
                        checkedAt = now()
                        checking = false
                    }
                }
            }
        }
        // Age is re-read because dispatch may run the probe inline and update checkedAt before
        // this point.
        val currentAge = checkedAt?.let { now() - it }
        return if (healthy && currentAge != null && currentAge < RecheckInterval) candidate else null
    }

    @Synchronized
    fun invalidate(network: Network) {
        // Forces a re-probe on the next select without dropping the cached pair.
        if (key?.network == network) {
            checkedAt = null
            healthy = false
        }
    }

    private companion object {
        const val RecheckInterval = 15_000L
        const val FailureRecheckInterval = 5_000L
    }
}
