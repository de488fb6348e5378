package com.ixsaro.tickets.data

import java.util.UUID

/**
 * A contact at an account, with the stores they are linked to.
 */
data class AccountPerson(
    val id: String = UUID.randomUUID().toString().take(8),
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val level: String = "MANAGER",
    val storeIds: List<String> = emptyList(),
)
