/*
 * Pops the current entry, then opens ticket/{id}, so the ticket takes the popped entry's place.
 */
package com.ixsaro.tickets.ui

import androidx.navigation.NavHostController

class OpenTicketAfterPop(private val nav: NavHostController) : (String) -> Unit {
    override fun invoke(id: String) {
        nav.popBackStack()
        nav.navigate("ticket/$id")
    }
}
