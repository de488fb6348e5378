/*
 * Adapts a navigation destination to NotifySettingsScreen: invoking it renders the screen with the
 * shared AppData and a back action that pops the NavHostController's stack.
 */
package com.ixsaro.tickets.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Staff: the notification settings screen. */
internal class StaffAppNotifySettingsContent(
    private val data: AppData,
    private val nav: NavHostController,
) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        NotifySettingsScreen(data, StaffAppNotifySettingsPopBack(nav))
}
