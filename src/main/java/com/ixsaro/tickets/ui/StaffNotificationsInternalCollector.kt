/*
 * Turns snapshots of internal notes into notifications for queries posted by other users. It keeps
 * each id's last lastQueryAt in the caller-supplied prev map between emissions.
 */
package com.ixsaro.tickets.ui

import android.content.Context
import com.ixsaro.tickets.data.Internal
import com.ixsaro.tickets.data.Notifier
import com.ixsaro.tickets.data.UserProfile
import kotlinx.coroutines.flow.FlowCollector

/** Notifies of new internal notes left by ANOTHER user; the first snapshot only seeds the state. */
internal class StaffNotificationsInternalCollector(
    private val prev: HashMap<String, Long>,
    private val me: UserProfile,
    private val context: Context,
) : FlowCollector<Map<String, Internal>> {
    private var first = true

    override suspend fun emit(value: Map<String, Internal>) {
        for ((id, i) in value) {
            val old = prev[id] ?: 0L
            // An id missing from prev counts as 0, so after the first snapshot a newly appearing
            // note notifies if its timestamp is positive.
            if (!first && i.lastQueryAt > old && i.lastQueryUid != me.uid) {
                Notifier.show(
                    context, "note$id".hashCode(),
                    "Internal note from ${i.lastQueryBy}",
                    i.lastQueryText
                )
            }
            prev[id] = i.lastQueryAt
        }
        first = false
    }
}
