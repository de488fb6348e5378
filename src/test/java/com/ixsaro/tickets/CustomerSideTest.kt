/*
 * Customer-side flows driven through the UI on top of CustomerFlowBase. Most classes seed the
 * owner, sign out and sign up Cara, so the app opens on her home. Changes made as staff (sam) go
 * straight through Repo, and each test then waits for the screen to reflect them. Owner or
 * other-account sign-ins at the end check what each user sees.
 */
package com.ixsaro.tickets

import androidx.compose.ui.test.onNodeWithText
import com.google.firebase.StandIn
import com.ixsaro.tickets.data.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.annotation.Config

class CustomerHomeTest : CustomerFlowBase() {
    override suspend fun seed() {
        // Filed by staff under Cara's email before she signs up; it stays hidden until her email
        // is verified.
        owner(); Repo.createTicket(Order(customerName = "Cara", customerEmail = CUST, title = "Staff filed"), DEFAULT_STAGES[0], "", sam)
        Repo.signOut(); customer()
    }

    @Test fun filesTwoTicketsAndFollowsAMove() {
        file("Laptop fan", "Loud fan"); rule.onNodeWithText("In progress").assertExists(); back()
        file("Printer jam", "Paper stuck"); back()
        val o = order("Laptop fan")
        // Moving the stage and sending a message marks the row with the "New update" content
        // description, which has(dot = true) looks for.
        Repo.moveStage(o.id, DEFAULT_STAGES[1], "", sam); Repo.sendToCustomer(o.id, "Fan ordered", sam)
        rule.waitUntil(5_000) { has("Laptop fan", "In progress", dot = true) }
        // The untouched ticket carries no mark, and the staff-filed ticket is still hidden.
        assertFalse(has("Printer jam", dot = true) || has("Staff filed"))
        tap("Laptop fan"); waitFor("Fan ordered"); back()
        // Opening the ticket clears its mark.
        rule.waitUntil(5_000) { has("Laptop fan") && !has("Laptop fan", dot = true) }
    }

    @Test fun verifyingTheEmailAddsStaffFiledTickets() {
        runBlocking { ticket("Own ticket") }
        waitFor("Own ticket"); waitFor("Verify your email", true); assertFalse(has("Staff filed"))
        // StandIn marks the email verified, and the button makes the app notice. The staff-filed
        // ticket then appears and the banner goes away.
        StandIn.markEmailVerified(CUST); tap("I've verified"); waitFor("Staff filed"); gone("I've verified")
    }
}

abstract class QuotedTickets : CustomerFlowBase() {
    override suspend fun seed() {
        owner(); Repo.signOut(); customer()
        // Each ticket gets a quote of one line, 1 × 100.0, with 15.0 passed alongside it.
        for (t in listOf("Laptop fan", "Printer jam")) { ticket(t); Repo.sendQuote(order(t), Pricing(listOf(QuoteLine("q", "Part", 1.0, 100.0))), 15.0, sam) }
    }
}

class CustomerChatTest : QuotedTickets() {
    @Test fun chatReachesStaffAsNeedsReply() {
        waitFor("Laptop fan"); tap("Laptop fan"); send("Type your message…", "Is it ready?"); waitFor("Is it ready?")
        // Only the messaged ticket shows under Needs reply.
        asOwner(); tap("Needs reply"); waitFor("Customer: Is it ready?"); assertFalse(has("Printer jam"))
    }
}

// Narrower: under Robolectric a text field in a dialog never settles on a screen 411dp wide.
@Config(qualifiers = "w320dp-h891dp")
class CustomerQuoteTest : QuotedTickets() {
    @Test fun quoteAcceptedOnOneDeclinedOnTheOther() {
        // Accept is tapped twice, the second tap landing on the last node with that text.
        waitFor("Laptop fan"); tap("Laptop fan"); waitFor("Accept"); tap("Accept"); tap("Accept"); waitFor("✔ You accepted this quote"); back()
        tap("Printer jam"); waitFor("Decline"); tap("Decline"); type("Why? (helps us fix it)", "Too dear"); tap("Decline")
        asOwner()
        for ((t, s) in listOf("Laptop fan" to "✔ Customer ACCEPTED the quote", "Printer jam" to "✖ Customer DECLINED: Too dear")) {
            // Substring match, since a staff row may show the title inside a longer text.
            tap(t, true); tap("Quote"); waitFor(s); back()
        }
    }
}

class BusinessLoginTest : CustomerFlowBase() {
    override suspend fun seed() {
        owner()
        val stores = listOf(StoreInfo("s1", "Main", "Leeds"), StoreInfo("s2", "High", "York"), StoreInfo("s3", "Dock", "Hull"))
        Repo.saveAccount(Account("bolt", "Bolt Stores", stores = stores, people = listOf(AccountPerson(name = "Hana", email = "hana@bolt.test",
            level = "HEAD"), AccountPerson(name = "Mo", email = "mo@bolt.test", storeIds = listOf("s1", "s2")))), null, emptyList())
        // Tickets go to stores s1 (Leeds) and s3 (Hull). Mo is linked to s1 and s2 only, so he
        // sees Leeds but not Hull, while Hana, at HEAD level, sees both.
        for (s in listOf(stores[0], stores[2])) Repo.createTicket(Order(accountId = "bolt", accountName = "Bolt Stores",
            storeId = s.id, storeName = s.label, title = "${s.town} till"), DEFAULT_STAGES[0], "", sam)
        // Signs up each person by email and verifies it, so both get linked to the account.
        for (e in listOf("hana@bolt.test", "mo@bolt.test")) { Repo.signOut(); customer(e); StandIn.markEmailVerified(e) }
        Repo.signIn("mo@bolt.test", "secret1")
    }

    @Test fun seesTheCompanyTicketsByLevelAndPicksAStore() {
        waitFor("Leeds till"); assertFalse(has("Hull till"))
        tap("New ticket"); type("What do you need doing?", "York door"); type("Details", "Stuck")
        // The store picker labels each store town first, as in "York – High", and the ticket
        // stores that same label.
        tap("Which store? *"); tap("York – High"); tap("Submit ticket"); waitFor("Completed")
        order("York door").run { assertEquals(listOf("bolt", "s2", "York – High"), listOf(accountId, storeId, storeName)) }
        back(); runBlocking { Repo.signIn("hana@bolt.test", "secret1") }; waitFor("Hull till"); waitFor("York door")
    }
}
