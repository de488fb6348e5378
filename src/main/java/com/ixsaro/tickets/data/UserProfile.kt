package com.ixsaro.tickets.data

/**
 * A login's profile. The flags are read from the role; any role other than customer is shop
 * staff, as Roles.label reads it.
 */
data class UserProfile(
    val uid: String = "",
    val name: String = "",
    val email: String = "",
    val role: String = Roles.STAFF,
    val active: Boolean = true,
    val phone: String = "",
) {
    fun isCustomer(): Boolean = role == Roles.CUSTOMER

    fun isAdmin(): Boolean = role == Roles.ADMIN

    fun isFloor(): Boolean = !isCustomer()
}
