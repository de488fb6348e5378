/*
 * Renders the home destination. It reads the current orders, stages, business info and optional
 * account link from Compose state and passes them, with the profile, to CustomerHome. It also
 * passes callbacks that open a ticket by id, open the new-ticket route, or add one to the verified
 * counter.
 */
package com.ixsaro.tickets.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixsaro.tickets.data.AccountLink
import com.ixsaro.tickets.data.BusinessInfo
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Stage
import com.ixsaro.tickets.data.UserProfile

class HomeEntry(
    private val profile: UserProfile,
    private val orders: State<List<Order>>,
    private val stages: State<List<Stage>>,
    private val business: State<BusinessInfo>,
    private val link: State<AccountLink?>,
    private val verifiedTick: MutableIntState,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val list = orders.value
        val stageList = stages.value
        val info = business.value
        val linkState = link.value
        // remember keeps one increment callback across recompositions. The two navigation
        // callbacks below are built anew on each pass.
        val onVerified = remember { VerifiedTickIncrement(verifiedTick) }
        CustomerHome(
            profile,
            list,
            stageList,
            info,
            linkState,
            onVerified,
            OpenTicket(nav),
            OpenNewTicket(nav)
        )
    }
}
