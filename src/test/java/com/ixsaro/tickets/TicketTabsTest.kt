/*
 * UI tests of a ticket's Quote, Time, Notes and Chat tabs. `TicketTab` seeds a customer login, the
 * owner, a business with 10% VAT and one ticket, and keeps the ticket id and customer profile for
 * the tests. Its helpers wait for text, click, type, go back and read documents, idling after each
 * action so the database listeners and recomposition catch up. Each subclass drives one tab,
 * adding its own seed data where needed and checking both the screen and the stored documents.
 */
package com.ixsaro.tickets

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyNotDefined
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ixsaro.tickets.data.BusinessInfo
import com.ixsaro.tickets.data.DEFAULT_STAGES
import com.ixsaro.tickets.data.NotifyCfg
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.UserProfile
import com.ixsaro.tickets.ui.fmtDate
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The owner signed in on the home list; ticket TKT-0001 "Laptop" for customer Cara, who has a login; VAT 10%. */
abstract class TicketTab : AppTest() {
    /**
     * The seeded ticket's document id, assigned in `seed`; `doc` reads this ticket unless told
     * otherwise.
     */
    lateinit var id: String
    lateinit var cara: UserProfile
    override suspend fun seed() {
        Repo.signUpCustomer("Cara Client", "082 123 4567", "cara@mail.test", "secret1")
        // Captured straight after sign-up while Cara is the current user, before `owner()` changes
        // who is signed in.
        cara = UserProfile(Repo.auth.currentUser!!.uid, "Cara Client", role = "CUSTOMER")
        owner()
        Repo.saveBusiness(BusinessInfo(name = "Acme Repairs", vatRate = 10.0))
        id = Repo.createTicket(Order(customerUid = cara.uid, customerName = "Cara Client", customerPhone = "082 123 4567",
            title = "Laptop"), DEFAULT_STAGES[0], "", UserProfile(Repo.auth.currentUser!!.uid, "Olive Owner", role = "ADMIN"))
    }

    /**
     * By default clicks the last matching node. Scrolling is tried but ignored for nodes not in a
     * scrollable container.
     */
    fun tap(t: String, i: Int = -1) {
        waitFor(t)
        val all = rule.onAllNodesWithText(t)
        (if (i < 0) all.onLast() else all[i]).apply { runCatching { performScrollTo() } }.performClick(); idle()
    }
    /**
     * `i` picks among fields sharing a label once a second quote line exists.
     */
    fun type(label: String, v: String, i: Int = 0) { rule.onAllNodesWithText(label)[i].performTextReplacement(v); idle() }
    /**
     * Expects exactly one editable field on screen.
     */
    fun say(v: String) = rule.onNode(hasSetTextAction()).performTextReplacement(v)
    fun open(tab: String) { tap("TKT-0001 – Laptop"); tap(tab) }
    fun back() { rule.onNodeWithContentDescription("Back").performClick(); idle() }
    /**
     * Waits up to 5 seconds for the text to vanish.
     */
    fun gone(t: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }
    fun signIn(email: String) = runBlocking { Repo.signOut(); Repo.signIn(email, "secret1") }
    fun doc(c: String, d: String = id) = runBlocking { Repo.db.collection(c).document(d).get().await() }
}

class QuoteTest : TicketTab() {
    @Test fun linesDiscountVatSaveSendAndWhatsapp() {
        open("Quote")
        type("Description", "Screen"); type("Qty", "2"); type("Price each", "100")
        tap("+ Add line"); type("Description", "Labour", 1); type("Price each", "50", 1)
        // 2×100 + 1×50 = 250, plus 10% VAT of 25, gives 275.
        waitFor("R 275.00")
        // Qty 3 gives 350 + 35 = 385; removing Labour leaves 300 + 30 = 330.
        type("Qty", "3"); waitFor("R 385.00")
        tap("✕", 1); gone("Labour"); waitFor("R 330.00")
        type("Discount", "400"); waitFor("-R 400.00")
        // A discount of 400 exceeds 300, so both the VAT and the total show R 0.00.
        assertEquals(2, rule.onAllNodesWithText("R 0.00").fetchSemanticsNodes().size)
        // (300 − 30) × 1.1 = 297.
        type("Discount", "30"); waitFor("R 297.00")
        tap("Save quote"); waitFor("Saved")
        // Leaving and reopening the tab proves the quote was stored.
        back(); open("Quote"); waitFor("R 297.00"); waitFor("Saved"); waitFor("Screen")
        tap("Send quote to customer's app"); tap("Send")
        waitFor("⏳ Sent to the customer", substring = true)
        assertEquals(297.0, (doc("quotes").get("total") as Double), 0.001)
        tap("Send quote via WhatsApp")
        // WhatsApp is opened as a wa.me link with the quote text in the "text" query parameter.
        val wa = shadowOf(rule.activity).nextStartedActivity.data!!
        assertEquals("wa.me", wa.host)
        assertTrue(wa.getQueryParameter("text")!!.contains("• 3 x Screen – R 300.00\n\nDiscount: -R 30.00\nVAT (10%): R 27.00\n*TOTAL: R 297.00*"))
        tap("Chat"); waitFor("We've sent you a quote for R 297.00", substring = true)
    }

    @Test fun quoteAndJobCardPdfsAreShared() {
        System.setProperty("tickets.pdfStandIn", "true")
        open("Quote"); type("Description", "Screen"); type("Price each", "100")
        tap("Quote to PDF"); shared("quote_TKT-0001.pdf")
        tap("Ticket"); tap("Job card PDF"); shared("job_card_TKT-0001.pdf")
    }

    /**
     * Checks that the file in the cache's pdfs folder begins with a PDF header and that a chooser
     * wraps a send intent for the file provider's content URI.
     */
    private fun shared(name: String) {
        assertTrue(File(rule.activity.cacheDir, "pdfs/$name").readText(Charsets.ISO_8859_1).startsWith("%PDF-"))
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://com.ixsaro.tickets.fileprovider/pdfs/$name", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }
}

/** Under the test clock a text field in a dialog keeps relaying out and a running timer keeps ticking: driven frame by frame. */
@OptIn(ExperimentalComposeUiApi::class)
class TimeTabTest : TicketTab() {
    /**
     * Walks the view tree and collects every Compose root under it.
     */
    private fun roots(v: View): List<ViewRootForTest> =
        if (v is ViewRootForTest) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList()
    private fun settle() = repeat(3) {
        rule.mainClock.advanceTimeByFrame(); idle()
        // Dialogs are separate windows, so the roots of every window are measured and laid out on
        // each frame, three frames per settle.
        WindowManagerGlobal.getInstance().run { viewRootNames.flatMap { roots(getRootView(it)) } }.forEach { it.measureAndLayoutForTest() }
    }
    private fun step(t: String, i: Int = -1) { settle(); rule.onAllNodesWithText(t).run { if (i < 0) onLast() else get(i) }.performClick(); settle() }
    private fun see(t: String) { settle(); rule.onNodeWithText(t).assertExists() }
    private fun put(label: String, v: String) { settle(); rule.onNodeWithText(label).performTextReplacement(v) }

    @Test fun manualEntryTimerAndDelete() {
        // Stops the clock advancing by itself, so the running timer only moves when `settle` steps
        // it.
        open("Time"); rule.mainClock.autoAdvance = false
        step("Clear"); put("hours", "1"); put("minutes", "30"); step("Add"); see("⏱ Time spent: 1h 30m")
        step("▶ Start timer"); see("● Olive Owner is working on it – 0m")
        // A stopped timer offers at least 1 minute, so adding it gives 1h 31m.
        step("⏹ Stop timer"); see("Discard timer"); step("Add"); see("⏱ Time spent: 1h 31m")
        step("▶ Start timer"); step("⏹ Stop timer"); step("Discard timer"); see("▶ Start timer"); see("⏱ Time spent: 1h 31m")
        // The first Delete removes the 1-minute timer entry, bringing the total back to 1h 30m.
        step("Delete", 0); see("Delete time entry?"); step("Delete"); see("⏱ Time spent: 1h 30m")
    }
}

class NotesTest : TicketTab() {
    override suspend fun seed() {
        super.seed(); Repo.createStaff("Sam Staff", "sam@shop.test", "secret1", "STAFF")
        // The note from Sam exists before the owner's list loads, so the home list shows its
        // alert.
        Repo.addInternalNote(id, "Hinge is cracked", UserProfile("sam", "Sam Staff"))
    }

    @Test fun staffShareNotesAndTheOtherIsAlertedUntilOpened() {
        tap("Internal note from Sam Staff")
        tap("Notes"); waitFor("Hinge is cracked"); waitFor(fmtDate(System.currentTimeMillis()), substring = true)
        say("New hinge ordered"); tap("Save"); tap("Confirm save"); waitFor("New hinge ordered")
        // Opening the notes clears the alert from the list.
        back(); gone("Internal note from Sam Staff")
        assertEquals("New hinge ordered", doc("internal").getString("lastQueryText"))
        signIn("sam@shop.test")
        open("Notes"); waitFor("Olive Owner"); waitFor("Sam Staff")
        // The older note is placed above the newer one.
        val (a, b) = listOf("Hinge is cracked", "New hinge ordered").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(a < b)
    }
}

class ChatTest : TicketTab() {
    private fun customerSays(t: String) = runBlocking { Repo.sendFromCustomer(Order(id = id), t, cara, NotifyCfg()) }
    override suspend fun seed() { super.seed(); customerSays("Is it ready?") }

    @Test fun replyReachesCustomerAndMarkRepliedClears() {
        tap("Needs reply"); waitFor("Customer: Is it ready?")
        open("Chat"); waitFor("Is it ready?")
        // The send button is the clickable node with no text, no content description and no text
        // input.
        val send = rule.onNode(hasClickAction() and !hasSetTextAction() and keyNotDefined(SemanticsProperties.Text)
            and keyNotDefined(SemanticsProperties.ContentDescription))
        // Sending stays disabled for empty or whitespace-only text.
        send.assertIsNotEnabled(); say("   "); send.assertIsNotEnabled()
        say("Ready tomorrow"); send.assertIsEnabled().performClick(); idle()
        waitFor("Ready tomorrow"); gone("Mark replied")
        // The list filtered by "Needs reply" is empty again once staff have replied.
        back(); waitFor("No tickets")
        customerSays("Thanks!"); waitFor("Customer: Thanks!")
        // "Mark replied" clears the flag without sending a message.
        open("Chat"); tap("Mark replied"); gone("Mark replied")
        back(); waitFor("No tickets")
        // Three messages: the two from the customer and the one reply; marking as replied adds
        // none.
        assertEquals(3, runBlocking { Repo.db.collection("orders/$id/messages").get().await() }.documents.size)
        signIn("cara@mail.test")
        tap("Laptop"); waitFor("Ready tomorrow")
    }
}
