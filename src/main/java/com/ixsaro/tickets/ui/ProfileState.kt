/*
 * Models a profile lookup as still loading, absent, or holding the loaded UserProfile.
 */
package com.ixsaro.tickets.ui

import com.ixsaro.tickets.data.UserProfile

internal sealed class ProfileState {
    object Loading : ProfileState()
    object Missing : ProfileState()
    data class Ok(val p: UserProfile) : ProfileState()
}
