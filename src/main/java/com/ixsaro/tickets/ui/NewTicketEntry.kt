/*
 * Renders the new-ticket destination by passing the profile and the current stages, notify
 * settings and account link to NewTicketScreen.
 */
package com.ixsaro.tickets.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixsaro.tickets.data.AccountLink
import com.ixsaro.tickets.data.NotifyCfg
import com.ixsaro.tickets.data.Stage
import com.ixsaro.tickets.data.UserProfile

class NewTicketEntry(
    private val profile: UserProfile,
    private val stages: State<List<Stage>>,
    private val notify: State<NotifyCfg>,
    private val link: State<AccountLink?>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Cancel pops this form. A created ticket's id first pops the form and then opens
        // ticket/{id}, so Back skips the form.
        NewTicketScreen(
            profile,
            stages.value,
            notify.value,
            link.value,
            PopBackStackAction(nav),
            OpenTicketAfterPop(nav)
        )
    }
}
