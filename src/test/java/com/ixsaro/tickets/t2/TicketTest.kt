package com.ixsaro.tickets.t2

import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import com.google.firebase.firestore.FirebaseFirestore
import com.ixsaro.tickets.AppTest
import com.ixsaro.tickets.data.Account
import com.ixsaro.tickets.data.Customer
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.StoreInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

private val db get() = FirebaseFirestore.getInstance()

class TicketEditTest : AppTest() {
    override suspend fun seed() {
        owner()
        db.collection("users").document("tom").set(mapOf("name" to "Tom Tech", "role" to "STAFF", "active" to true))
        Repo.saveCustomer(Customer("", "Bea Book", "0711", "bea@mail.test"))
        Repo.saveAccount(Account("acme", "Acme Corp", stores = listOf(StoreInfo("n", "North", "Leeds"))), null, emptyList())
    }

    @Test fun newTicketsNumberedAndEditKeepsNumber() {
        waitFor("Tickets"); tap("New ticket")
        tap("Choose existing customer"); tap("Bea Book"); type("Subject", "Cracked screen")
        tap("No promise date set")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2030, 0, 15); getButton(BUTTON_POSITIVE).performClick() }
        tap("Assign technician…"); tap("Tom Tech"); tap("Book in ticket")
        waitFor("#TKT-0001 Cracked screen"); waitFor("Tech: Tom Tech", true); waitFor("Promised", true)
        icon("Back"); tap("New ticket"); type("Full name", "Nia New"); tap("Book in ticket")
        waitFor("Give the ticket a subject", true)
        type("Subject", "Dead laptop"); tap("Book in ticket"); waitFor("#TKT-0002 Dead laptop"); waitFor("Nia New", true)
        icon("Back"); waitFor("TKT-0001 – Cracked screen"); waitFor("TKT-0002 – Dead laptop")
        assertEquals(listOf("Bea Book", "Nia New"), db.collection("customers").get().result.documents.map { it.getString("name")!! }.sorted())
        tap("Cracked screen", true); icon("Edit")
        tap("Business client: none"); tap("Acme Corp"); tap("Head office / no store"); tap("Leeds – North")
        type("Subject", "Cracked screen, new glass"); tap("Save changes")
        waitFor("#TKT-0001 Cracked screen, new glass"); waitFor("Acme Corp – Leeds – North", true)
    }
}
