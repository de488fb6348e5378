/*
 * Renders StaffScreen with the shared app data; its back callback pops the navigation stack.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun StaffRoute(data: AppData, nav: NavHostController) {
    StaffScreen(data, { nav.popBackStack() })
}
