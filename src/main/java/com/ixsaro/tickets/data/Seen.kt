package com.ixsaro.tickets.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue

/**

 * "New update" tracking for indicators.

 *

 * Per-order "last seen" timestamps, kept in observable Compose state. The

 * first-ever run pins a baseline so all existing tickets don't light up at

 * once. Persisted in SharedPreferences.

 */

object Seen {

    private const val BASE = "__baseline"

    // Order id -> time it was last marked as seen.

    private val seen = mutableStateMapOf<String, Long>()

    /**
     * Until init, unmarked orders read as seen forever, so nothing lights up.
     */
    private var baseline by mutableLongStateOf(Long.MAX_VALUE)

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {

        // Repeat calls are ignored; state loads once per process.
        if (prefs != null) return

        val p = context.applicationContext

            .getSharedPreferences("seen_orders", Context.MODE_PRIVATE)

        prefs = p

        // Zero means no stored baseline, so the first run stores the current time.
        val base = p.getLong(BASE, 0L).takeIf { it != 0L } ?: now().also {

            p.edit().putLong(BASE, it).apply()

        }

        baseline = base

        p.all.forEach { (k, v) ->

            if (k != BASE && v is Long) seen[k] = v

        }

    }

    // Orders never marked count as seen at the baseline.

    fun seenAt(orderId: String): Long = seen[orderId] ?: baseline

    fun mark(orderId: String) {

        val t = now()

        seen[orderId] = t

        // Before init, marks stay in memory only.
        prefs?.edit()?.putLong(orderId, t)?.apply()

    }

    private fun now() = System.currentTimeMillis()

}

// Alert text for floor staff, or null when the order needs no attention from this user.
fun orderAlert(o: Order, me: UserProfile, internal: Map<String, Internal>): String? {
    if (!me.isFloor()) return null
    if (o.needsReply) {
        // A customer-opened ticket with no staff message yet counts as new.
        if (o.createdBy == "customer" && o.lastStaffMsgAt == 0L) {
            return "New ticket – reply needed"
        }
        return if (!o.lastCustomerMsg.isBlank()) "Customer: ${o.lastCustomerMsg}"
        else "Customer message – reply needed"
    }
    val i = internal[o.id] ?: return null
    var forMe = true
    // Notes on orders assigned to someone else are only shown to admins.
    if (!me.isAdmin() && !o.assignedTo.isBlank() && o.assignedTo != me.uid) {
        forMe = false
    }
    // Only notes newer than the order's seen time, written by someone else, alert.
    if (forMe && i.lastQueryAt > Seen.seenAt(o.id) && i.lastQueryUid != me.uid) {
        return "Internal note from ${i.lastQueryBy}"
    }
    return null
}

fun customerHasNew(o: Order): Boolean = o.lastStaffMsgAt > Seen.seenAt(o.id)
