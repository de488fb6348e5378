/*
 * Holds one order record as an immutable data class whose fields all have defaults, so it can be
 * built with no arguments; three computed properties derive reply state, quote state and a
 * business label from the stored fields.
 */
package com.ixsaro.tickets.data

/**
 * Empty strings and zero timestamps stand for unset values; only dueDate uses null.
 */
data class Order(
    val id: String = "",
    val orderNo: String = "",
    val customerUid: String = "",
    val customerId: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val customerEmail: String = "",
    val customerAddress: String = "",
    val title: String = "",
    val description: String = "",
    val stageId: String = "",
    val stageName: String = "",
    val dueDate: Long? = null,
    val assignedTo: String = "",
    val assignedName: String = "",
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val updatedBy: String = "",
    val createdBy: String = "",
    // quote
    val quoteStatus: String = "",
    val quoteNote: String = "",
    // chat
    val lastCustomerMsgAt: Long = 0,
    val lastCustomerMsg: String = "",
    val lastStaffMsgAt: Long = 0,
    // business account
    val accountId: String = "",
    val accountName: String = "",
    val storeId: String = "",     // empty = head-office
    val storeName: String = "",
    // completion
    val completedAt: Long = 0,
    val findings: String = "",   // what was wrong
    val resolution: String = ""  // what we did
) {
    /**
     * True only when the latest customer message is strictly newer than the latest staff one;
     * equal timestamps, both zero included, give false.
     */
    val needsReply get() = lastCustomerMsgAt > lastStaffMsgAt
    /** A sent quote the customer has not yet accepted or declined. */
    val hasPendingQuote get() = quoteStatus == "SENT"
    /**
     * A blank account name gives an empty label; otherwise account "Acme" with a blank store gives
     * "Acme – head office", and with store "Main" gives "Acme – Main".
     */
    val bizLabel get() =
        if (accountName.isBlank()) ""
        else if (storeName.isBlank()) "$accountName – head office"
        else "$accountName – $storeName"
}
