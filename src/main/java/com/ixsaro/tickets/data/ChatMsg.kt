package com.ixsaro.tickets.data

/** A message in the ticket's thread with the customer; from is "staff" or "customer". */
data class ChatMsg(val id: String = "", val from: String = "", val byName: String = "", val text: String = "", val at: Long = 0) {
    /** Sent by the shop (sendToCustomer writes from = "staff"). */
    val staff: Boolean get() = from == "staff"
}
