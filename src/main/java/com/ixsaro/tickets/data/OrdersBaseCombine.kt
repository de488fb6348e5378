package com.ixsaro.tickets.data

// Merges both lists, keeping the first order seen for each id.
private class OrdersBaseCombine : suspend (List<Order>, List<Order>) -> List<Order> {
    /**
     * Order follows a then b; duplicates within a also collapse.
     */
    override suspend fun invoke(a: List<Order>, b: List<Order>): List<Order> = (a + b).distinctBy { it.id }
}
