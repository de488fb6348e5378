/*
 * Opens the business client screen for the route's id, and wires up going back, opening orders and
 * saving.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun BusinessDetail(data: AppData, nav: NavHostController, backStack: NavBackStackEntry) {
    // A missing id counts as "new", which the screen receives as null.
    val id = backStack.arguments?.getString("id") ?: "new"
    BusinessClientScreen(
        if (id == "new") null else id,
        data,
        { nav.popBackStack() },
        { orderId -> nav.navigate("order/$orderId") },
        { savedId ->
            nav.popBackStack()
            // The form is popped first, so going back from the account skips it.
            nav.navigate("account/$savedId")
        }
    )
}
