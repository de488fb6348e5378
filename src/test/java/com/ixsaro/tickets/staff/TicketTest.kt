/*
 * Covers tickets from the staff side. TicketEditTest books in two tickets, one for an existing
 * customer and one for a new one; it checks the numbering, the saved customers, and that editing
 * keeps the number. TicketDetailTest moves a ticket through statuses, checks the history order and
 * completedAt, saves the report and notes, then deletes the ticket. DeleteReachTest gives two
 * tickets the same records and checks that deleteOrder removes only the first ticket's records.
 */
package com.ixsaro.tickets.staff

import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import com.google.firebase.StandIn
import com.google.firebase.firestore.FirebaseFirestore
import com.ixsaro.tickets.AppTest
import com.ixsaro.tickets.data.Account
import com.ixsaro.tickets.data.Customer
import com.ixsaro.tickets.data.Pricing
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.StoreInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

private val db get() = FirebaseFirestore.getInstance()

class TicketEditTest : AppTest() {
    override suspend fun seed() {
        owner()
        db.collection("users").document("tom").set(mapOf("name" to "Tom Tech", "role" to "STAFF", "active" to true))
        db.collection("users").document("cara").set(mapOf("name" to "Cara App", "email" to "cara@mail.test", "phone" to "0722", "role" to "CUSTOMER", "active" to true))
        // Saved with an empty id.
        Repo.saveCustomer(Customer("", "Bea Book", "0711", "bea@mail.test"))
        Repo.saveAccount(Account("acme", "Acme Corp", stores = listOf(StoreInfo("n", "North", "Leeds"))), null, emptyList())
    }

    @Test fun newTicketsNumberedAndEditKeepsNumber() {
        waitFor("Tickets"); tap("New ticket")
        tap("Choose existing customer"); tap("Bea Book"); type("Subject", "Cracked screen")
        // Opens the date dialog, which the next line fills in and confirms.
        tap("No promise date set")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2030, 0, 15); getButton(BUTTON_POSITIVE).performClick() }
        tap("Assign technician…"); tap("Tom Tech"); type("First note", "Charger in the bag"); tap("Book in ticket")
        // The first ticket gets number 0001 and shows the technician, the promise date and the
        // first note.
        waitFor("#TKT-0001 Cracked screen"); waitFor("Tech: Tom Tech", true); waitFor("Promised 15 Jan 2030", true)
        waitFor("Charger in the bag")
        // Choosing a customer login fills in its phone number.
        icon("Back"); tap("New ticket"); tap("Choose existing customer"); tap("Cara App"); waitFor("Customer: Cara App"); waitFor("0722")
        // Switching to a new customer brings back the chooser and clears the selection.
        tap("Customer: Cara App"); tap("+ New customer"); waitFor("Choose existing customer")
        type("Full name", "Nia New"); tap("Book in ticket")
        // Booking in without a subject is refused with this message.
        waitFor("Give the ticket a subject", true)
        type("Subject", "Dead laptop"); tap("Book in ticket"); waitFor("#TKT-0002 Dead laptop"); waitFor("Nia New", true)
        icon("Back"); waitFor("TKT-0001 – Cracked screen"); waitFor("TKT-0002 – Dead laptop")
        // The new customer is saved to customers, while the login Cara App is not, so only two
        // names are found.
        assertEquals(listOf("Bea Book", "Nia New"), db.collection("customers").get().result.documents.map { it.getString("name")!! }.sorted())
        tap("Cracked screen", true); icon("Edit")
        // The store list opens only after a client is chosen, and each store is shown as town –
        // name.
        tap("Business client: none"); tap("Acme Corp"); tap("Head office / no store"); tap("Leeds – North")
        type("Subject", "Cracked screen, new glass"); tap("Save changes")
        // The edited ticket keeps number 0001.
        waitFor("#TKT-0001 Cracked screen, new glass"); waitFor("Acme Corp – Leeds – North", true)
    }
}

class TicketDetailTest : AppTest() {
    override suspend fun seed() { owner(); ticket("Broken hinge") }

    /**
     * Every move goes through the status dialog and carries a note.
     */
    private fun move(stage: String, note: String) { tap("Change status…"); tap(stage); type("Note", note); tap("Move to $stage") }

    @Test fun statusHistoryReportDelete() {
        tap("Broken hinge", true); waitFor("#TKT-0001 Broken hinge")
        move("In progress", "Parts ordered"); move("Completed", "Fixed")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Fixed", true), true).fetchSemanticsNodes().isNotEmpty() }
        // History rows read as "… · stage · Olive Owner", so the second part is the stage name.
        val stages = rule.onAllNodes(hasText(" · Olive Owner", true), true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString().split(" · ")[1] }
        // The history lists the newest status first.
        assertEquals(listOf("Completed", "In progress", "Ticket created"), stages)
        val id = Repo.orders.get().result.documents.single().id
        // Reaching Completed stamps completedAt.
        assertTrue(Repo.orders.document(id).get().result.getLong("completedAt")!! > 0)
        type("What we found", "Loose screw"); type("What we did", "Tightened it"); tap("Save report")
        type("Workshop notes", "Left with PIN 1234"); tap("Save notes")
        icon("Back"); tap("Broken hinge", true); waitFor("Loose screw"); waitFor("Tightened it"); waitFor("Left with PIN 1234")
        // Workshop notes are stored in the internal collection under the ticket's id.
        assertEquals("Left with PIN 1234", Repo.internal.document(id).get().result.getString("notes"))
        // After deletion the home list is empty.
        icon("Delete"); tap("Delete"); waitFor("No tickets")
    }
}

@RunWith(RobolectricTestRunner::class)
class DeleteReachTest {
    @Test fun deleteClearsTheTicketAndItsRecordsOnly() = runBlocking {
        // Runs without the UI, so the backend is reset and the owner signed in by hand.
        StandIn.reset(); AppTest.owner()
        val (a, b) = listOf("Gone", "Kept").map { ticket(it) }
        for (id in listOf(a, b)) {
            Repo.addInternalNote(id, "note", me); Repo.sendToCustomer(id, "hi", me); Repo.addTime(id, 5, "", me)
            // Each ticket gets one record in every subcollection, plus pricing, quote and internal
            // documents.
            Repo.addPhoto(id, byteArrayOf(1), "Before", "", me); Repo.savePricing(id, Pricing()); Repo.quotes.document(id).set(mapOf("total" to 1))
        }
        // Runs the main looper so that the deletes finish before anything is counted.
        Repo.deleteOrder(a); shadowOf(Looper.getMainLooper()).idle()
        val subs = listOf("photos", "time", "queries", "messages", "history")
        // Counts documents in each of five subcollections, then how many of four top-level
        // documents exist for the id.
        fun left(id: String) = subs.map { Repo.orders.document(id).collection(it).get().result.documents.size } +
            listOf(Repo.orders, Repo.pricing, Repo.quotes, Repo.internal).count { it.document(id).get().result.exists() }
        assertEquals(listOf(0, 0, 0, 0, 0, 0), left(a))
        // Kept still has one record in each subcollection and all four documents.
        assertEquals(listOf(1, 1, 1, 1, 1, 4), left(b))
    }
}
