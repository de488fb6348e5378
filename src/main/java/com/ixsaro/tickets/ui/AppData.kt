/*
 * Holds one immutable snapshot of what the UI shows: the signed-in profile, stages, business info,
 * orders and staff, plus defaulted internal records, alert, notification settings and accounts.
 */
package com.ixsaro.tickets.ui

import com.ixsaro.tickets.data.Account
import com.ixsaro.tickets.data.BehindAlert
import com.ixsaro.tickets.data.BusinessInfo
import com.ixsaro.tickets.data.Internal
import com.ixsaro.tickets.data.NotifyCfg
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Stage
import com.ixsaro.tickets.data.UserProfile

data class AppData(
    val me: UserProfile,
    val stages: List<Stage>,
    val business: BusinessInfo,
    val orders: List<Order>,
    val staff: List<UserProfile>,
    val internal: Map<String, Internal> = emptyMap(),
    val behind: BehindAlert = BehindAlert(),
    val notify: NotifyCfg = NotifyCfg(),
    val accounts: List<Account> = emptyList(),
) {
    /** Every account's people, with their account's id; an account holds no archived people. */
    val people get() = accounts.flatMap { a -> a.people.map { Person(a.id) } }
    /**
     * Built by people from each account's id only, so isArchived stays false for every such
     * Person.
     */
    class Person(val accountId: String, val isArchived: Boolean = false)
}
