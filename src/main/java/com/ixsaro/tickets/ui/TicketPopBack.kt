/*
 * Back callback that pops the top navigation entry when invoked.
 */
package com.ixsaro.tickets.ui

import androidx.navigation.NavHostController

class TicketPopBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.popBackStack() }
}
