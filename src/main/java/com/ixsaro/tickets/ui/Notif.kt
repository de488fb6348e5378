package com.ixsaro.tickets.ui

import android.content.Context
import com.ixsaro.tickets.data.Notifier
import com.ixsaro.tickets.data.Order

/** Ticket notifications on this device, through Notifier; a message and a quote on one ticket get separate ids. */
object Notif {
    private fun head(o: Order, isStaff: Boolean) = "${o.orderNo} – ${if (isStaff) o.customerName else o.title}"

    fun showMessage(ctx: Context, o: Order, text: String, isStaff: Boolean = false) =
        Notifier.show(ctx, "msg${o.id}".hashCode(), head(o, isStaff), text)

    fun showQuote(ctx: Context, o: Order, text: String, isStaff: Boolean = false) =
        Notifier.show(ctx, "quote${o.id}".hashCode(), head(o, isStaff), text)
}
