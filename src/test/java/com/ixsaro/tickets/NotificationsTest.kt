package com.ixsaro.tickets

import android.Manifest.permission.POST_NOTIFICATIONS
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.ixsaro.tickets.T5.back
import com.ixsaro.tickets.T5.cara
import com.ixsaro.tickets.T5.posts
import com.ixsaro.tickets.T5.tap
import com.ixsaro.tickets.data.DEFAULT_STAGES
import com.ixsaro.tickets.data.Internal
import com.ixsaro.tickets.data.Notifier
import com.ixsaro.tickets.data.NotifyCfg
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Pricing
import com.ixsaro.tickets.data.QuoteLine
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.UserProfile
import com.ixsaro.tickets.ui.StaffNotificationsInternalCollector
import com.ixsaro.tickets.ui.StaffNotificationsOrderCollector
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StaffNotificationsTest : AppTest() {
    override suspend fun seed() {
        owner(); Repo.createStaff("Tina Tech", "tina@shop.test", "secret1", "STAFF")
        Repo.signOut(); T5.customer(); T5.ticket("Old one"); Repo.signIn("tina@shop.test", "secret1"); T5.allowNotes()
    }

    @Test fun othersActivityNotifiesTheTechnician() {
        val tina = UserProfile(T5.uid("tina@shop.test"), "Tina Tech", role = "STAFF")
        assertEquals(listOf<String>(), posts(false) { waitFor("Old one", true) })
        assertEquals(listOf("New ticket TKT-0002 – Cara Client | Laptop fan"), posts { T5.ticket("Laptop fan") })
        assertEquals(listOf("TKT-0002 – Cara Client | Any news?"),
            posts { Repo.sendFromCustomer(T5.order("Laptop fan"), "Any news?", cara(), NotifyCfg()) })
        val job = Order(title = "Fix fan", customerName = "Bob", assignedTo = tina.uid, assignedName = tina.name)
        assertEquals(listOf("New job for you: TKT-0003 | Fix fan – Ticket created"),
            posts { Repo.createTicket(job, DEFAULT_STAGES[0], "", T5.sam) })
        assertEquals(listOf<String>(), posts(false) {
            tap("Fix fan", true); tap("Change status…"); tap("In progress"); tap("Move to In progress")
        })
        val id = T5.order("Fix fan").id
        assertEquals(listOf("TKT-0003 → Completed | Fix fan – Bob (by Sam Staff)"), posts { Repo.moveStage(id, DEFAULT_STAGES[2], "", T5.sam) })
        assertEquals(listOf<String>(), posts(false) { Repo.addInternalNote(id, "Mine", tina) })
        assertEquals(listOf("Internal note from Sam Staff | Parts here"), posts { Repo.addInternalNote(id, "Parts here", T5.sam) })
        back(); rule.onNodeWithContentDescription("Menu").performClick(); tap("Notifications"); rule.onNode(isToggleable()).performClick()
        assertEquals(listOf<String>(), posts(false) { Repo.addInternalNote(id, "Switched off", T5.sam) })
    }
}

class CustomerNotificationsTest : AppTest() {
    override suspend fun seed() { owner(); Repo.signOut(); T5.customer(); T5.ticket("Laptop fan"); T5.allowNotes() }

    @Test fun staffMessageAndQuoteNotifyTheCustomer() {
        waitFor("Laptop fan")
        val o = T5.order("Laptop fan"); val msg = "TKT-0001 – Laptop fan | Follow-up message from the shop"
        assertEquals(listOf(msg), posts { Repo.sendToCustomer(o.id, "On it", T5.sam) })
        // A sent quote also writes a chat message.
        assertEquals(listOf(msg, "TKT-0001 – Laptop fan | The shop sent a quote for your ticket"),
            posts { Repo.sendQuote(o, Pricing(listOf(QuoteLine("q", "Fan", 1.0, 50.0))), 15.0, T5.sam) })
    }
}

@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {
    private val tech = UserProfile("t1", "Tina", role = "STAFF")
    private val admin = UserProfile("a1", "Ada", role = "ADMIN")
    private val base = Order("o1", "TKT-0001", customerName = "Bob", title = "Fan", stageId = "new", stageName = "Ticket created", updatedBy = "Sam")

    /** Titles the order collector posts for [me] when [after] follows the snapshot [before]. */
    private fun fire(me: UserProfile, before: List<Order>, vararg after: List<Order>): List<String> {
        T5.notes(); val c = StaffNotificationsOrderCollector(Ref.BooleanRef().apply { element = true }, HashMap(), RuntimeEnvironment.getApplication(), me)
        runBlocking { c.emit(before); after.forEach { c.emit(it) } }
        return T5.notes().map { it.substringBefore(" |") }
    }

    @Test fun orderRules() {
        T5.allowNotes()
        val moved = base.copy(stageId = "progress", stageName = "In progress")
        val newCustomer = base.copy(createdBy = "customer", lastCustomerMsgAt = 5)
        assertEquals(listOf<String>(), fire(admin, listOf(newCustomer)))
        assertEquals(listOf("New ticket TKT-0001 – Bob"), fire(tech, listOf(), listOf(newCustomer)))
        assertEquals(listOf<String>(), fire(tech, listOf(), listOf(newCustomer.copy(lastStaffMsgAt = 6))))
        assertEquals(listOf("TKT-0001 – Bob"), fire(tech, listOf(base), listOf(moved.copy(lastCustomerMsgAt = 5, assignedTo = "t1"))))
        assertEquals(listOf("TKT-0001 → In progress"), fire(admin, listOf(base), listOf(moved)))
        assertEquals(listOf<String>(), fire(tech, listOf(base), listOf(moved)))
        assertEquals(listOf<String>(), fire(tech, listOf(base), listOf(moved.copy(assignedTo = "t1", updatedBy = "Tina"))))
        assertEquals(listOf("TKT-0001 assigned to you"), fire(tech, listOf(base), listOf(base.copy(assignedTo = "t1"))))
        assertEquals(listOf<String>(), fire(admin, listOf(base), listOf(base.copy(assignedTo = "a1"))))
        Notifier.setOn(RuntimeEnvironment.getApplication(), false)
        assertEquals(listOf<String>(), fire(admin, listOf(base), listOf(moved)))
    }

    @Test fun notesFromOthersOnlyAndNeverWithoutPermission() {
        val app = RuntimeEnvironment.getApplication()
        val c = StaffNotificationsInternalCollector(HashMap(), Ref.BooleanRef().apply { element = true }, tech, app)
        fun note(at: Long, uid: String) = Internal(lastQueryAt = at, lastQueryUid = uid, lastQueryBy = uid, lastQueryText = "x")
        T5.allowNotes()
        runBlocking {
            c.emit(mapOf("o1" to note(1, "s"))); assertEquals(listOf<String>(), T5.notes())
            shadowOf(app).denyPermissions(POST_NOTIFICATIONS); c.emit(mapOf("o1" to note(2, "s"))); assertEquals(listOf<String>(), T5.notes())
            T5.allowNotes(); c.emit(mapOf("o1" to note(4, "t1"), "o2" to note(3, "s")))
        }
        assertEquals(listOf("Internal note from s | x"), T5.notes())
    }
}
