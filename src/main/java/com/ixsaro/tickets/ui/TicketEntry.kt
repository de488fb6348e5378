/*
 * Renders one ticket's destination. It takes the ticket id from the back stack entry's arguments
 * and passes it to CustomerTicketScreen, along with the profile and the current orders, stages,
 * business info and notify settings. A back callback is passed as well.
 */
package com.ixsaro.tickets.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixsaro.tickets.data.BusinessInfo
import com.ixsaro.tickets.data.NotifyCfg
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Stage
import com.ixsaro.tickets.data.UserProfile

class TicketEntry(
    private val profile: UserProfile,
    private val orders: State<List<Order>>,
    private val stages: State<List<Stage>>,
    private val business: State<BusinessInfo>,
    private val notify: State<NotifyCfg>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or a missing "id" key yields an empty string, which is passed
        // on as the id.
        val id = entry.arguments?.getString("id") ?: ""
        CustomerTicketScreen(
            id,
            profile,
            orders.value,
            stages.value,
            business.value,
            notify.value,
            TicketPopBack(nav)
        )
    }
}
