/*
 * Opens the order editor for the route's id, and treats a missing id or "new" as a new order.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun OrderEdit(data: AppData, nav: NavHostController, backStack: NavBackStackEntry) {
    val id = backStack.arguments?.getString("id") ?: "new"
    // Null tells the editor to create an order, and every save pops the editor off the stack
    // before anything else.
    OrderEditScreen(
        if (id == "new") null else id,
        data,
        { newId ->
            nav.popBackStack()
            // Only a freshly created order opens its detail screen after saving
            if (id == "new" && newId != null) nav.navigate("order/$newId")
        }
    )
}
