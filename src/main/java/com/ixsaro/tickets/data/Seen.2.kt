package com.ixsaro.tickets.data

// Alert text for floor staff, or null when the order needs no attention from this user.
fun orderAlert(o: Order, me: UserProfile, internal: Map<String, Internal>): String? {
    if (!me.isFloor) return null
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
    if (!me.isAdmin && !o.assignedTo.isBlank() && o.assignedTo != me.uid) {
        forMe = false
    }
    // Only notes newer than the order's seen time, written by someone else, alert.
    if (forMe && i.lastQueryAt > Seen.seenAt(o.id) && i.lastQueryUid != me.uid) {
        return "Internal note from ${i.lastQueryBy}"
    }
    return null
}

fun customerHasNew(o: Order): Boolean = o.lastStaffMsgAt > Seen.seenAt(o.id)
