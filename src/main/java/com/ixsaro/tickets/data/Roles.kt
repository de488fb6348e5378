package com.ixsaro.tickets.data

/**
 * Roles match exactly; a different case falls through to the technician label.
 */
object Roles {

    const val CUSTOMER = "CUSTOMER"

    const val STAFF = "STAFF"

    const val ADMIN = "ADMIN"

    // Display label for a role; any role other than admin or customer reads as a technician.

    fun label(role: String): String = when (role) {

        ADMIN -> "Admin"

        CUSTOMER -> "Customer"

        else -> "Technician" // STAFF

    }

}
