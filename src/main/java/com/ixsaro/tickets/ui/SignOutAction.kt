/*
 * A reusable no-argument callback that only forwards to Repo.signOut.
 */
package com.ixsaro.tickets.ui

import com.ixsaro.tickets.data.Repo

internal object SignOutAction : () -> Unit { override fun invoke() { Repo.signOut() } }
