/*
 * Callback that adds one to the shared verified counter on each call.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableIntState

class VerifiedTickIncrement(private val verifiedTick: MutableIntState) : () -> Unit {
    override fun invoke() { verifiedTick.intValue++ }
}
