package com.ixsaro.tickets.ui

import android.content.Context
import com.ixsaro.tickets.data.Notifier
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.UserProfile
import kotlinx.coroutines.flow.FlowCollector

/**
 * Notifications for ticket / job activity:
 *  • a brand-new customer ticket needing a reply,
 *  • a new customer message,
 *  • a new job created for me,
 *  • a job moved to another stage (admins, or the assignee) or newly assigned to me;
 * the job notifications are suppressed when *I* made the change (so you don't notify yourself).
 * The first snapshot only seeds the state so existing items don't all fire at once.
 */
internal class StaffNotificationsOrderCollector(
    private val prev: HashMap<String, Order>,
    private val context: Context,
    private val me: UserProfile,
) : FlowCollector<List<Order>> {
    private var first = true

    override suspend fun emit(value: List<Order>) {
        // The first snapshot fires nothing and only fills prev below, even when that snapshot is
        // empty.
        if (!first) {
            for (o in value) {
                val old = prev[o.id]
                // Every notice about one order uses this same id, derived from its id string.
                val nid = o.id.hashCode()
                // A brand-new conversation that needs a first reply.
                if (old == null && o.createdBy == "customer" && o.needsReply) {
                    // The branches form one else-if chain, so each order raises at most one notice
                    // per snapshot, and customer activity wins over job activity.
                    Notifier.show(
                        context, nid,
                        "New ticket ${o.orderNo} – ${o.customerName}${
                            bizSuffix(o)
                        }",
                        o.title
                    )
                } // A new customer message on an existing ticket.
                else if (old != null && o.lastCustomerMsgAt > old.lastCustomerMsgAt
                    && o.needsReply
                ) {
                    Notifier.show(
                        context, nid,
                        "${o.orderNo} – ${o.customerName}${bizSuffix(o)}",
                        o.lastCustomerMsg.ifBlank { "New message" }
                    )
                } // Job activity — never for changes authored by you.
                else if (o.updatedBy != me.name) {
                    // updatedBy is compared with my name, while assignment is compared with my
                    // uid.
                    if (old == null && o.assignedTo == me.uid) {
                        Notifier.show(
                            context, nid, "New job for you: ${o.orderNo}",
                            "${o.title} – ${o.stageName}"
                        )
                    } else if (
                        old != null && old.stageId != o.stageId
                        && (me.isAdmin() || o.assignedTo == me.uid)
                    ) {
                        val who = if (o.updatedBy.isNotBlank()) " (by ${o.updatedBy})" else ""
                        Notifier.show(
                            context, nid, "${o.orderNo} → ${o.stageName}",
                            "${o.title} – ${o.customerName}$who"
                        )
                    } else if (
                        old != null && old.assignedTo != me.uid
                        && o.assignedTo == me.uid && !me.isAdmin()
                    ) {
                        // Admins never get this notice, and a reassignment that also changed stage
                        // was already reported by the branch above.
                        Notifier.show(
                            context, nid,
                            "${o.orderNo} assigned to you",
                            "${o.title} – ${o.stageName}"
                        )
                    }
                }
            }
        }
        // Rebuilt from scratch, so an order missing from this snapshot is forgotten and counts as
        // new if it returns.
        prev.clear()
        for (o in value) prev[o.id] = o
        first = false
    }
}
