/*
 * Shows the business client list; back pops the stack, and picking a client navigates to
 * account/<id>.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun BusinessClientsRoute(data: AppData, nav: NavHostController) {
    BusinessClientsScreen(
        data,
        { nav.popBackStack() },
        { id -> nav.navigate("account/$id") }
    )
}
