package com.ixsaro.tickets.data

// Merges both lists, keeping the first order seen for each id.
private class OrdersCombine : suspend (List<Order>, List<Order>) -> List<Order> {
    /**
     * E.g. ids [1,2] and [2,3] give [1,2,3], with a's 2.
     */
    override suspend fun invoke(a: List<Order>, b: List<Order>): List<Order> = (a + b).distinctBy { it.id }
}
