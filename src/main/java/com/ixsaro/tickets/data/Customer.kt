package com.ixsaro.tickets.data

/** An entry in the customer book. */
data class Customer(val id: String, val name: String, val phone: String = "", val email: String = "", val address: String = "")
