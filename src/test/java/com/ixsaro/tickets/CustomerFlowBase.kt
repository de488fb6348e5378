package com.ixsaro.tickets

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import androidx.compose.ui.test.*
import com.ixsaro.tickets.data.*
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

/** UI shorthands over AppTest, and (companion) a second staff member, the stored tickets, notifications. */
abstract class CustomerFlowBase : AppTest() {
    fun tap(text: String, sub: Boolean = false) = rule.onAllNodesWithText(text, sub, useUnmergedTree = true).onLast().performClick().also { idle() }
    fun back() = rule.onNodeWithContentDescription("Back").performClick().also { idle() }
    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    fun send(hint: String, text: String) {
        type(hint, text); rule.onNode(hasClickAction() and hasAnySibling(hasSetTextAction())).performClick(); idle()
    }
    fun gone(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    fun has(vararg texts: String, dot: Boolean = false) = rule.onAllNodes(texts.map { hasText(it, true) }
        .reduce { a, b -> a and b }.let { if (dot) it and hasContentDescription("New update") else it }).fetchSemanticsNodes().isNotEmpty()

    /** Files a ticket through the customer's form; ends on the new ticket's view. */
    fun file(title: String, details: String) {
        tap("New ticket"); type("What do you need doing?", title); type("Details", details); tap("Submit ticket"); waitFor("Completed")
    }

    /** Signs the owner in over whoever is signed in; the app turns to the staff home. */
    fun asOwner() { runBlocking { Repo.signIn("owner@shop.test", "secret1") }; waitFor("Tickets") }

    /** What [change] posts as notifications, waiting for at least one when [some]. */
    fun posts(some: Boolean = true, change: suspend () -> Unit): List<String> {
        runBlocking { change() }; idle()
        if (some) rule.waitUntil(5_000) { shadowOf(nm).allNotifications.isNotEmpty() }
        rule.waitForIdle(); return notes().sorted()
    }

    companion object {
        val sam = UserProfile("sam-uid", "Sam Staff", "sam@shop.test", "STAFF")
        const val CUST = "cara@mail.test"
        suspend fun customer(email: String = CUST) = Repo.signUpCustomer("Cara Client", "0821112222", email, "secret1")
        fun uid(email: String): String = Repo.db.collection("users").whereEqualTo("email", email).get().result.documents[0].id
        fun cara() = UserProfile(uid(CUST), "Cara Client", CUST, "CUSTOMER")
        /** A ticket Cara files, as the form does. */
        suspend fun ticket(title: String) = Repo.createCustomerTicket(title, "About $title", "", cara(), DEFAULT_STAGES[0], NotifyCfg())
        fun order(title: String) = Repo.db.collection("orders").get().result.documents.map { it.toOrder() }.first { it.title == title }

        private val nm get() = getApplication().getSystemService(NotificationManager::class.java)!!
        fun allowNotes(on: Boolean = true) = shadowOf(getApplication()).run {
            if (on) grantPermissions(POST_NOTIFICATIONS) else denyPermissions(POST_NOTIFICATIONS) }
        /** The notifications showing, as "title | text", cleared once read. */
        fun notes(): List<String> = shadowOf(nm).allNotifications
            .map { "${it.extras.getCharSequence(EXTRA_TITLE)} | ${it.extras.getCharSequence(EXTRA_TEXT)}" }.also { nm.cancelAll() }
    }
}
