/*
 * Checks which system notifications staff and customers receive. The two UI flows build on
 * `CustomerFlowBase`, whose `posts` block returns the notification texts posted while the block
 * runs and `none` meaning nothing was posted. `NotificationRulesTest` skips the UI. It feeds order
 * and internal-note snapshots straight into the staff collectors and reads the results through
 * `notes()`. In every case the first snapshot only sets a baseline, and the user's own actions
 * never notify that user.
 */
package com.ixsaro.tickets

import androidx.compose.ui.test.*
import com.ixsaro.tickets.CustomerFlowBase.Companion.allowNotes
import com.ixsaro.tickets.CustomerFlowBase.Companion.notes
import com.ixsaro.tickets.data.*
import com.ixsaro.tickets.ui.StaffNotificationsInternalCollector
import com.ixsaro.tickets.ui.StaffNotificationsOrderCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication

/**
 * The expected value when nothing should be posted.
 */
private val none = listOf<String>()

class StaffNotificationsTest : CustomerFlowBase() {
    override suspend fun seed() {
        // "Old one" is created before Tina signs in, so it is already in her first snapshot.
        owner(); Repo.createStaff("Tina Tech", "tina@shop.test", "secret1", "STAFF")
        Repo.signOut(); customer(); ticket("Old one"); Repo.signIn("tina@shop.test", "secret1"); allowNotes()
    }

    @Test fun othersActivityNotifiesTheTechnician() {
        val tina = UserProfile(uid("tina@shop.test"), "Tina Tech", role = "STAFF")
        // A ticket that already existed on first load does not notify.
        assertEquals(none, posts(false) { waitFor("Old one", true) })
        // A ticket created by a customer notifies with its number, the customer's name and the
        // title.
        assertEquals(listOf("New ticket TKT-0002 – Cara Client | Laptop fan"), posts { ticket("Laptop fan") })
        assertEquals(listOf("TKT-0002 – Cara Client | Any news?"),
            posts { Repo.sendFromCustomer(order("Laptop fan"), "Any news?", cara(), NotifyCfg()) })
        val job = Order(title = "Fix fan", customerName = "Bob", assignedTo = tina.uid, assignedName = tina.name)
        // A ticket assigned to Tina by someone else gives the "New job for you" text rather than
        // the plain new-ticket text.
        assertEquals(listOf("New job for you: TKT-0003 | Fix fan – Ticket created"), posts { Repo.createTicket(job, DEFAULT_STAGES[0], "", sam) })
        // Tina moving the stage herself through the UI stays silent.
        assertEquals(none, posts(false) { tap("Fix fan", true); tap("Change status…"); tap("In progress"); tap("Move to In progress") })
        val id = order("Fix fan").id
        // A move by someone else names the new stage, the title, the customer and who made the
        // move.
        assertEquals(listOf("TKT-0003 → Completed | Fix fan – Bob (by Sam Staff)"), posts { Repo.moveStage(id, DEFAULT_STAGES[2], "", sam) })
        assertEquals(none, posts(false) { Repo.addInternalNote(id, "Mine", tina) })
        assertEquals(listOf("Internal note from Sam Staff | Parts here"), posts { Repo.addInternalNote(id, "Parts here", sam) })
        // Switches off the Notifications toggle in the menu, so the following note posts nothing.
        back(); rule.onNodeWithContentDescription("Menu").performClick(); tap("Notifications"); rule.onNode(isToggleable()).performClick()
        assertEquals(none, posts(false) { Repo.addInternalNote(id, "Switched off", sam) })
    }
}

class CustomerNotificationsTest : CustomerFlowBase() {
    /**
     * The customer stays signed in after creating the ticket, so this flow sees notifications from
     * the customer's side.
     */
    override suspend fun seed() { owner(); Repo.signOut(); customer(); ticket("Laptop fan"); allowNotes() }

    @Test fun staffMessageAndQuoteNotifyTheCustomer() {
        waitFor("Laptop fan")
        val o = order("Laptop fan"); val msg = "TKT-0001 – Laptop fan | Follow-up message from the shop"
        // The customer's notification uses fixed text and does not include the staff message
        // itself.
        assertEquals(listOf(msg), posts { Repo.sendToCustomer(o.id, "On it", sam) })
        // A sent quote also writes a chat message.
        assertEquals(listOf(msg, "TKT-0001 – Laptop fan | The shop sent a quote for your ticket"),
            posts { Repo.sendQuote(o, Pricing(listOf(QuoteLine("q", "Fan", 1.0, 50.0))), 15.0, sam) })
    }
}

@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {
    private val tech = UserProfile("t1", "Tina", role = "STAFF")
    private val admin = UserProfile("a1", "Ada", role = "ADMIN")
    private val base = Order("o1", "TKT-0001", customerName = "Bob", title = "Fan", stageId = "new", stageName = "Ticket created", updatedBy = "Sam")

    /** Titles the order collector posts for [me] when [after] follows the first snapshot [before]. */
    private fun fire(me: UserProfile, before: List<Order>, after: List<Order>? = null): List<String> {
        val c = StaffNotificationsOrderCollector(HashMap(), getApplication(), me)
        runBlocking { c.emit(before); after?.let { c.emit(it) } }
        return notes().map { it.substringBefore(" |") }
    }

    @Test fun orderRules() {
        allowNotes()
        val moved = base.copy(stageId = "progress", stageName = "In progress")
        val newCustomer = base.copy(createdBy = "customer", lastCustomerMsgAt = 5)
        // A first snapshot on its own never notifies, even for a customer ticket.
        assertEquals(none, fire(admin, listOf(newCustomer)))
        assertEquals(listOf("New ticket TKT-0001 – Bob"), fire(tech, listOf(), listOf(newCustomer)))
        // The staff reply (6) is later than the customer message (5), so the new ticket needs no
        // alert.
        assertEquals(none, fire(tech, listOf(), listOf(newCustomer.copy(lastStaffMsgAt = 6))))
        // The assigned technician gets a single customer-message alert, even though the stage also
        // changed.
        assertEquals(listOf("TKT-0001 – Bob"), fire(tech, listOf(base), listOf(moved.copy(lastCustomerMsgAt = 5, assignedTo = "t1"))))
        // An admin sees stage moves, while an unassigned technician does not, and neither does the
        // assignee when the change was made under their own name.
        assertEquals(listOf("TKT-0001 → In progress"), fire(admin, listOf(base), listOf(moved)))
        assertEquals(none, fire(tech, listOf(base), listOf(moved)))
        assertEquals(none, fire(tech, listOf(base), listOf(moved.copy(assignedTo = "t1", updatedBy = "Tina"))))
        assertEquals(listOf("TKT-0001 assigned to you"), fire(tech, listOf(base), listOf(base.copy(assignedTo = "t1"))))
        // An admin who gets a ticket assigned to them is not told.
        assertEquals(none, fire(admin, listOf(base), listOf(base.copy(assignedTo = "a1"))))
        // Turning notifications off through `Notifier` silences alerts that would otherwise fire.
        Notifier.setOn(getApplication(), false)
        assertEquals(none, fire(admin, listOf(base), listOf(moved)))
    }

    @Test fun notesFromOthersOnlyAndNeverWithoutPermission() {
        val c = StaffNotificationsInternalCollector(HashMap(), tech, getApplication())
        fun note(at: Long, uid: String) = mapOf("o1" to Internal(lastQueryAt = at, lastQueryUid = uid, lastQueryBy = uid, lastQueryText = "x"))
        allowNotes()
        runBlocking {
            // The first emission is the baseline. A note that arrives while permission is off is
            // not posted later either, and the user's own uid is skipped.
            c.emit(note(1, "s")); assertEquals(none, notes())
            allowNotes(false); c.emit(note(2, "s")); assertEquals(none, notes())
            allowNotes(); c.emit(note(3, "t1")); assertEquals(none, notes())
            c.emit(note(4, "s"))
        }
        // Only the note from another user is posted, titled with `lastQueryBy` and followed by the
        // note text.
        assertEquals(listOf("Internal note from s | x"), notes())
    }
}
