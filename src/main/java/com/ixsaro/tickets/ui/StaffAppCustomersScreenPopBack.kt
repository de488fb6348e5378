/*
 * Back action given to CustomersScreen; each call pops the navigation back stack.
 */
package com.ixsaro.tickets.ui

import androidx.navigation.NavHostController

internal class StaffAppCustomersScreenPopBack(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() { nav.popBackStack() }
}
