/*
 * Shows one order's details for the route's id; back pops the stack, and edit opens edit/<id>.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun OrderDetail(data: AppData, nav: NavHostController, backStack: NavBackStackEntry) {
    // A missing id becomes the empty string.
    val id = backStack.arguments?.getString("id") ?: ""
    OrderDetailScreen(
        id,
        data,
        { nav.popBackStack() },
        { nav.navigate("edit/$id") }
    )
}
