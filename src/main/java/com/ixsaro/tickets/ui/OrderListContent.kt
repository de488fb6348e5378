package com.ixsaro.tickets.ui

import androidx.compose.runtime.Composable

import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.orderAlert

/** The order list body: shows the visible orders with their alert text and days left before falling behind. */
internal class OrderListContent(
    private val visible: List<Order>,
    private val data: AppData,
    private val openOrder: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Alert text reads data.me and data.internal, and days left reads data.stages and
        // data.behind, for each item the list passes in.
        OrderListView(visible, data.stages, openOrder,
            orderAlert = { orderAlert(it, data.me, data.internal) },
            behindFor = { behindDaysLeft(it, data.stages, data.behind) })
    }
}
