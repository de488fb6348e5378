/*
 * Robolectric tests of single rules, each checked against the in-memory database without the UI:
 * quote text, clamping of time entries, the minutes offered when a timer stops, the alert shown
 * for internal notes, and reply marking. Tests that read the store call `StandIn.reset()` first.
 * `order` and `internal` read back a document from the matching collection.
 */
package com.ixsaro.tickets

import androidx.compose.runtime.mutableStateOf
import com.google.firebase.StandIn
import com.ixsaro.tickets.data.BusinessInfo
import com.ixsaro.tickets.data.Internal
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Pricing
import com.ixsaro.tickets.data.QuoteLine
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.Seen
import com.ixsaro.tickets.data.TimeEntry
import com.ixsaro.tickets.data.UserProfile
import com.ixsaro.tickets.data.orderAlert
import com.ixsaro.tickets.ui.StopTimerClick
import com.ixsaro.tickets.ui.quoteText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TicketRulesTest {
    private val tess = UserProfile("t", "Tess", role = "STAFF")
    private fun order(id: String) = runBlocking { Repo.db.collection("orders").document(id).get().await() }
    private fun internal(id: String) = runBlocking { Repo.db.collection("internal").document(id).get().await() }

    @Test fun quoteTextLeavesOutZeroDiscountAndVat() {
        val p = Pricing(listOf(QuoteLine("a", "Screen", 2.0, 50.0)))
        val plain = quoteText(Order(customerName = "Cara", orderNo = "TKT-0001", title = "Laptop"), p, BusinessInfo(vatRate = 0.0))
        assertFalse(plain.contains("Discount") || plain.contains("VAT"))
        // Lines are shown as "qty x name – amount"; here 2 × 50 = R 100.00. With no discount and
        // 0% VAT, the total follows the lines directly.
        assertTrue(plain.contains("• 2 x Screen – R 100.00\n\n*TOTAL: R 100.00*"))
    }

    @Test fun addTimeClampsToOneMinuteToADayAndTheTotalFollowsAddsAndDeletes() {
        StandIn.reset()
        // An entry of 0 becomes 1, 2000 is capped at 1440 (a day), and 45 stays as it is.
        Repo.addTime("o1", 0, "", tess); Repo.addTime("o1", 2000, "", tess); Repo.addTime("o1", 45, "", tess)
        val mins = runBlocking { Repo.db.collection("orders/o1/time").get().await() }.documents
            .associate { it.getLong("minutes")!! to it.reference.id }
        assertEquals(setOf(1L, 1440L, 45L), mins.keys)
        // The running total on the internal document is 1 + 1440 + 45 = 1486; deleting 1440 leaves
        // 46.
        assertEquals(1486L, internal("o1").getLong("timeMinutes"))
        Repo.deleteTime("o1", TimeEntry(mins[1440L]!!, 1440, "", "Tess", "t", 0))
        assertEquals(46L, internal("o1").getLong("timeMinutes"))
    }

    @Test fun stoppingTheTimerOffersStartedMinutesWithinOneToADay() {
        val d = mutableStateOf<Pair<Long, Boolean>?>(null)
        val now = System.currentTimeMillis()
        // Ninety seconds ago counts as 2 started minutes, with the flag set to true.
        StopTimerClick(now - 90_000, d)(); assertEquals(2L to true, d.value)
        // A start time in the future still offers 1 minute, and two days ago is capped at 1440.
        StopTimerClick(now + 600_000, d)(); assertEquals(1L, d.value!!.first)
        StopTimerClick(now - 2 * 86_400_000L, d)(); assertEquals(1440L, d.value!!.first)
    }

    @Test fun internalNoteAlertsOnlyOtherStaffItConcerns() {
        Seen.init(RuntimeEnvironment.getApplication())
        // `Long.MAX_VALUE` makes the note newer than any seen time, so only the user rules decide.
        val notes = mapOf("o" to Internal(lastQueryAt = Long.MAX_VALUE, lastQueryUid = "a", lastQueryBy = "Ann"))
        val o = Order(id = "o")
        assertEquals("Internal note from Ann", orderAlert(o, tess, notes))
        // The note's author is not alerted, and neither is staff assigned elsewhere or a customer;
        // an admin is alerted whatever the assignment.
        assertNull(orderAlert(o, UserProfile("a", "Ann"), notes))
        assertNull(orderAlert(o.copy(assignedTo = "b"), tess, notes))
        assertEquals("Internal note from Ann", orderAlert(o.copy(assignedTo = "b"), tess.copy(role = "ADMIN"), notes))
        assertNull(orderAlert(o, tess.copy(role = "CUSTOMER"), notes))
        // An unanswered customer ticket takes priority over the note alert.
        assertEquals("New ticket – reply needed", orderAlert(o.copy(createdBy = "customer", lastCustomerMsgAt = 5), tess, notes))
    }

    @Test fun markRepliedLandsAfterTheCustomerEvenWithALaggingClock() {
        StandIn.reset()
        // The customer's message is stamped 10 minutes ahead of this device's clock.
        val later = System.currentTimeMillis() + 600_000
        Repo.db.collection("orders").document("o2").set(mapOf("lastCustomerMsgAt" to later))
        Repo.markReplied(Order(id = "o2", lastCustomerMsgAt = later))
        // The reply is stamped one millisecond after the customer's time, so it counts as later
        // even though it is ahead of the local clock.
        assertEquals(later + 1, order("o2").getLong("lastStaffMsgAt"))
    }
}
