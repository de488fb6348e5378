package com.ixsaro.tickets

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.Context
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
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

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
    suspend fun ticket(title: String, cfg: NotifyCfg = NotifyCfg()) =
        Repo.createCustomerTicket(title, "About $title", "", cara(), DEFAULT_STAGES[0], cfg)
    fun uid(email: String): String = Repo.db.collection("users").whereEqualTo("email", email).get().result.documents[0].id
    fun cara() = UserProfile(uid(CUST), "Cara Client", CUST, "CUSTOMER")

    private val nm get() = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)!!
    fun allowNotes() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(POST_NOTIFICATIONS)
    /** The notifications showing, as "title | text", cleared once read. */
    fun notes(): List<String> = shadowOf(nm).allNotifications
        .map { "${it.extras.getCharSequence(EXTRA_TITLE)} | ${it.extras.getCharSequence(EXTRA_TEXT)}" }.also { nm.cancelAll() }
    /** What [change] posts, waiting for at least one when [some]. */
    fun AppTest.posts(some: Boolean = true, change: suspend () -> Unit): List<String> {
        runBlocking { change() }; idle()
        if (some) rule.waitUntil(5_000) { shadowOf(nm).allNotifications.isNotEmpty() }
        rule.waitForIdle(); return notes().sorted()
    }

    /** Signs the owner in over whoever is signed in; the app turns to the staff home. */
    fun AppTest.asOwner() { runBlocking { Repo.signIn("owner@shop.test", "secret1") }; waitFor("Tickets") }

    /** Files a ticket from the customer home through the form; ends on the new ticket's view. */
    fun AppTest.file(title: String, details: String) {
        tap("New ticket"); type("What do you need doing?", title); type("Details", details)
        tap("Submit ticket"); waitFor("Completed")
    }
}
