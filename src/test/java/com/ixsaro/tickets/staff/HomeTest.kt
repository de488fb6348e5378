/*
 * Covers the staff home list in three parts: the home screen, the behind-schedule calculation, and
 * which alerts each user sees. HomeTest seeds a two-day warning, a company with two stores, and
 * three tickets, one each at the first three default stages. It then drives the filter chips, the
 * menu screens and sign-out. HomeRulesTest calls behindDaysLeft and needsReply directly with
 * traced dates. OrderAlertTest checks orderAlert against the user's role and identity, before and
 * after Seen.mark.
 */
package com.ixsaro.tickets.staff

import androidx.compose.ui.test.hasText
import com.google.firebase.firestore.FirebaseFirestore
import com.ixsaro.tickets.AppTest
import com.ixsaro.tickets.data.Account
import com.ixsaro.tickets.data.BehindAlert
import com.ixsaro.tickets.data.DEFAULT_STAGES
import com.ixsaro.tickets.ui.behindDaysLeft
import com.ixsaro.tickets.data.Internal
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Seen
import com.ixsaro.tickets.data.UserProfile
import com.ixsaro.tickets.data.orderAlert
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.StoreInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {
    override suspend fun seed() {
        owner()
        FirebaseFirestore.getInstance().collection("users").document("tom").set(mapOf("name" to "Tom Tech", "role" to "STAFF", "active" to true))
        Repo.saveBehind(BehindAlert(true, 2, ""))
        val acc = Account("acme", "Acme Corp", stores = listOf(StoreInfo("n", "North"), StoreInfo("s", "South")))
        Repo.saveAccount(acc, null, emptyList())
        val now = System.currentTimeMillis()
        // Due tomorrow at the first stage and assigned to the signed-in owner.
        ticket("Phone screen", 0, Order(dueDate = now + DAY, assignedTo = me.uid))
        // Due in nine days, so never behind; the customer message added next makes it need a
        // reply.
        val b = ticket("Laptop fan", 1, Order(dueDate = now + 9 * DAY, accountId = "acme", accountName = "Acme Corp", storeId = "n", storeName = "North"))
        Repo.orders.document(b).update(mapOf("lastCustomerMsgAt" to now, "lastCustomerMsg" to "Any news?"))
        // Overdue but at the third stage, so it does not count as behind; it belongs to Tom and
        // the South store.
        ticket("Printer jam", 2, Order(dueDate = now - DAY, assignedTo = "tom", assignedName = "Tom Tech",
            accountId = "acme", accountName = "Acme Corp", storeId = "s", storeName = "South"))
    }

    private val all = listOf("Phone screen", "Laptop fan", "Printer jam")
    private fun shows(vararg titles: String) {
        // Waits until exactly the given titles are on screen and every other seeded title is gone.
        rule.waitUntil(5_000) { all.all { t -> rule.onAllNodes(hasText(t, true)).fetchSemanticsNodes().isNotEmpty() == t in titles } }
    }

    @Test fun filtersMenuAndSignOut() {
        shows(*all.toTypedArray())
        waitFor("Customer: Any news?")
        // Printer jam is late but past the ready status, so only Phone screen is behind, one day
        // ahead of its date.
        tap("Overdue"); shows("Phone screen"); waitFor("Due in 1 day(s)")
        tap("All"); tap("Needs reply"); shows("Laptop fan")
        // Tapping Mine only again turns that filter back off.
        tap("All"); tap("Mine only"); shows("Phone screen"); tap("Mine only")
        tap("Completed"); shows("Printer jam"); tap("All"); shows(*all.toTypedArray())
        tap("All clients"); tap("Acme Corp"); shows("Laptop fan", "Printer jam")
        // Choosing a client shows the store chip, and South narrows the list to Printer jam.
        tap("All stores"); tap("South"); shows("Printer jam")
        tap("Acme Corp"); tap("All clients"); shows(*all.toTypedArray())
        tap("Phone screen", true); waitFor("#TKT-0001 Phone screen")
        icon("Back"); waitFor("Tickets")
        // Each menu entry opens a screen that shows its own name, and Back returns to Tickets.
        for (s in listOf("Team", "Statuses", "Behind-schedule warning", "Business details", "Customers", "Notifications", "Business clients")) {
            icon("Menu"); tap(s); waitFor(s)
            icon("Back"); waitFor("Tickets")
        }
        icon("Menu"); tap("Sign out"); waitFor("Forgot password?")
        // Signing out leaves no current user.
        assertEquals(null, Repo.auth.currentUser)
    }
}

class HomeRulesTest {
    @Test fun behindDaysAndReply() {
        val now = System.currentTimeMillis()
        val on = BehindAlert(true, 2, "")
        // Stage ids and due dates are varied, with the two-day warning switched on unless another
        // alert is given.
        fun left(due: Long?, stage: String = "new", b: BehindAlert = on) = behindDaysLeft(Order(stageId = stage, dueDate = due), DEFAULT_STAGES, b)
        // Two days ahead gives 2, today 0 and three days late -3; three days ahead is outside the
        // window and gives null, as does no due date.
        assertEquals(listOf(2, 0, -3, null, null), listOf(now + 2 * DAY, now, now - 3 * DAY, now + 3 * DAY, null).map { left(it) })
        // Off, at the ready status (second-to-last by default, or the one chosen) or past it: never behind.
        assertEquals(listOf(null, null, null, null), listOf(left(now, b = BehindAlert()), left(now, "progress"), left(now, "done"),
            left(now, b = on.copy(readyStageId = "new"))))
        // With done as the ready status, In progress still counts, so one day late gives -1.
        assertEquals(-1, left(now - DAY, "progress", on.copy(readyStageId = "done")))
        // Needs a reply only when the customer's last message is later than the staff's; equal
        // times or no messages do not count.
        assertEquals(listOf(true, false, false), listOf(Order(lastCustomerMsgAt = 2, lastStaffMsgAt = 1), Order(lastCustomerMsgAt = 2, lastStaffMsgAt = 2), Order()).map { it.needsReply })
    }
}

class OrderAlertTest {
    @Test fun alertsForFloorStaff() {
        val admin = UserProfile("me", "Me", role = "ADMIN"); val tech = UserProfile("t2", "Tia")
        val o = Order(id = "alert-o", assignedTo = "t3"); val now = System.currentTimeMillis()
        // A note query from t3, timed one second after now, for this order only.
        val note = mapOf(o.id to Internal(lastQueryAt = now + 1_000, lastQueryUid = "t3", lastQueryBy = "Tom"))
        // A ticket created by the customer, with a customer message, asks for a reply.
        assertEquals("New ticket – reply needed", orderAlert(o.copy(createdBy = "customer", lastCustomerMsgAt = 1), admin, note))
        assertEquals("Customer: Hi", orderAlert(o.copy(lastCustomerMsgAt = 2, lastStaffMsgAt = 1, lastCustomerMsg = "Hi"), admin, note))
        // Before Seen.mark, a plain order with only the note gives no alert.
        assertEquals(null, orderAlert(o, admin, note))
        Seen.mark(o.id)
        // After marking, only the admin who did not write the note sees it; the profile made
        // without a role, the note's author and a customer see nothing.
        assertEquals(listOf("Internal note from Tom", null, null, null), listOf(orderAlert(o, admin, note), orderAlert(o, tech, note),
            orderAlert(o, admin.copy(uid = "t3"), note), orderAlert(o, admin.copy(role = "CUSTOMER"), note)))
    }
}
