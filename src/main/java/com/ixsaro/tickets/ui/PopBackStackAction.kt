/*
 * Callback that pops the top entry off the navigation back stack.
 */
package com.ixsaro.tickets.ui

import androidx.navigation.NavHostController

class PopBackStackAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.popBackStack() }
}
