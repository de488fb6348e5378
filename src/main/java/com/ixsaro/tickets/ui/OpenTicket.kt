/*
 * Callback that navigates to ticket/{id}; for example, id "42" opens "ticket/42".
 */
package com.ixsaro.tickets.ui

import androidx.navigation.NavHostController

class OpenTicket(private val nav: NavHostController) : (String) -> Unit {
    override fun invoke(id: String) { nav.navigate("ticket/$id") }
}
