package com.ixsaro.tickets.admin

import androidx.compose.ui.test.*
import com.ixsaro.tickets.AppTest
import com.ixsaro.tickets.data.Repo

// Small UI helpers shared by the admin-screen tests.
// On a phone-sized screen Robolectric relayouts a dialog holding text fields without end (its pref dialog width,
// 320dp, is under the dialog's); tests typing into dialogs run on a tablet-sized screen (pref width 580dp).
const val TABLET = "sw600dp-w600dp-h960dp"
fun AppTest.click(text: String, i: Int = 0, sub: Boolean = false) { waitFor(text, sub); rule.onAllNodes(hasText(text, sub) and hasClickAction())[i].apply { runCatching { performScrollTo() } }.performClick() }
fun AppTest.type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
fun AppTest.gone(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
fun AppTest.menu(item: String) { waitFor("Tickets"); rule.onNodeWithContentDescription("Menu").performClick(); click(item) }
fun AppTest.signIn(email: String, pw: String) {
    Repo.signOut(); waitFor("Forgot password?"); type("Email", email); type("Password", pw); click("Sign in")
}
fun doc(path: String) = Repo.db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().result
fun ticket(no: String, stage: String, vararg more: Pair<String, Any?>) = Repo.db.collection("orders").document(no)
    .set(mapOf("orderNo" to no, "title" to "Job $no", "stageId" to stage, "createdAt" to 1L, "customerName" to "Cal") + more)
