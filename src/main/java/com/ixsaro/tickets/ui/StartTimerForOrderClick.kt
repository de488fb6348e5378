/*
 * Click handler that starts the Repo timer for its order's id, passing data.me along.
 */
package com.ixsaro.tickets.ui

import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Repo

internal class StartTimerForOrderClick(
    private val order: Order,
    private val data: AppData,
) : () -> Unit {
    override fun invoke() { Repo.startTimer(order.id, data.me) }
}
