/*
 * Callback that navigates to the "new" route each time it is invoked.
 */
package com.ixsaro.tickets.ui

import androidx.navigation.NavHostController

class OpenNewTicket(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate("new") }
}
