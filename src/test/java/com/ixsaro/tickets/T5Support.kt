package com.ixsaro.tickets

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixsaro.tickets.data.DEFAULT_STAGES
import com.ixsaro.tickets.data.NotifyCfg
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.UserProfile
import com.ixsaro.tickets.data.toOrder
import kotlinx.coroutines.runBlocking

/** Shared bits of T5's tests: a staff member other than the owner, the stored tickets, UI shorthands. */
object T5 {
    val sam = UserProfile("sam-uid", "Sam Staff", "sam@shop.test", "STAFF")
    const val CUST = "cara@mail.test"

    suspend fun customer(email: String = CUST) = Repo.signUpCustomer("Cara Client", "0821112222", email, "secret1")

    fun orders(): List<Order> = Repo.db.collection("orders").get().result.documents.map { it.toOrder() }
    fun order(title: String) = orders().first { it.title == title }

    fun AppTest.tap(text: String, sub: Boolean = false) = rule.onAllNodesWithText(text, sub, useUnmergedTree = true).onLast().performClick().also { idle() }
    fun AppTest.back() = rule.onNodeWithContentDescription("Back").performClick().also { idle() }
    fun AppTest.send(hint: String, text: String) {
        type(hint, text); rule.onNode(hasClickAction() and hasAnySibling(hasSetTextAction())).performClick(); idle()
    }
    fun AppTest.type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    fun AppTest.gone(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    fun AppTest.has(vararg texts: String, dot: Boolean = false) = rule.onAllNodes(texts.map { hasText(it, true) }
        .reduce { a, b -> a and b }.let { if (dot) it and hasContentDescription("New update") else it })
        .fetchSemanticsNodes().isNotEmpty()

    /** A ticket the signed-in customer files, as the form does. */
    suspend fun ticket(title: String, cfg: NotifyCfg = NotifyCfg()) = Repo.createCustomerTicket(title, "About $title", "",
        UserProfile(Repo.auth.currentUser!!.uid, "Cara Client", CUST, "CUSTOMER"), DEFAULT_STAGES[0], cfg)

    /** Signs the owner in over whoever is signed in; the app turns to the staff home. */
    fun AppTest.asOwner() { runBlocking { Repo.signIn("owner@shop.test", "secret1") }; waitFor("Tickets") }

    /** Files a ticket from the customer home through the form; ends on the new ticket's view. */
    fun AppTest.file(title: String, details: String) {
        tap("New ticket"); type("What do you need doing?", title); type("Details", details)
        tap("Submit ticket"); waitFor("Completed")
    }
}
