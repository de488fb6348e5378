/*
 * Helpers shared by the staff tests: a day in milliseconds, ticket creation at a chosen default
 * stage, and UI actions that find a node by text or content description and then let the UI
 * settle.
 */
package com.ixsaro.tickets.staff

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ixsaro.tickets.AppTest
import com.ixsaro.tickets.data.DEFAULT_STAGES
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.UserProfile

// Shared by the staff-side tests: the signed-in owner's profile, a ticket made as the edit screen makes it, a tap on a text.
val me get() = Repo.auth.currentUser!!.let { UserProfile(it.uid, "Olive Owner", it.email!!, "ADMIN") }
const val DAY = 86_400_000L

/**
 * stage indexes DEFAULT_STAGES, and every ticket gets the customer name Cara Client; the result is
 * used elsewhere as the order document id.
 */
suspend fun ticket(title: String, stage: Int = 0, o: Order = Order()) =
    Repo.createTicket(o.copy(title = title, customerName = "Cara Client"), DEFAULT_STAGES[stage], "", me)

fun AppTest.tap(text: String, substring: Boolean = false) {
    // Waits for the text in the unmerged tree before clicking it.
    rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring), true).fetchSemanticsNodes().isNotEmpty() }
    // Scrolling is tried but allowed to fail for nodes that cannot scroll.
    rule.onAllNodes(hasText(text, substring), true).onFirst().apply { runCatching { performScrollTo() } }.performClick(); idle()
}

fun AppTest.icon(desc: String) { rule.onNodeWithContentDescription(desc).performClick(); idle() }
/**
 * Finds the editable field whose text contains label, and replaces its whole text.
 */
fun AppTest.type(label: String, text: String) { rule.onNode(hasSetTextAction() and hasText(label, true)).performTextReplacement(text); idle() }
