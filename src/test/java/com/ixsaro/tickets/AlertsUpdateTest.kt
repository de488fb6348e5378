/*
 * Checks outgoing alerts and the in-app updater against LocalServer, which records the requests
 * posted to it and serves update files. AlertsTest files a ticket and sends a message through the
 * UI, then reads back what was posted. AlertAndDownloadRulesTest calls Alerts and Updater
 * directly. UpdateTest uses its own rule chain: the order-0 rule resets StandIn, serves update
 * code 6 and seeds the owner before the activity rule starts MainActivity.
 */
package com.ixsaro.tickets

import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.firebase.StandIn
import com.ixsaro.tickets.data.*
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.LocalServer

/**
 * Every field is filled, so each test switches off one channel by blanking one field with copy.
 */
private val cfg = NotifyCfg("shop-topic", "shop@x.test", "svc", "tpl", "key")

/** The posts the stand-in got once [n] came: pushes as "push title|tags|topic", mails as "mail service ticket name to". */
private fun got(n: Int): List<String> {
    // Polls for up to five seconds until n POSTs have arrived. The extra 100 ms lets any post
    // beyond n arrive too, so an unexpected extra shows up in the result.
    val end = System.currentTimeMillis() + 5_000
    while (LocalServer.requests.count { it.method == "POST" } < n && System.currentTimeMillis() < end) Thread.sleep(20)
    Thread.sleep(100)
    // Posts to "/" are read as pushes and all others as mails carrying template_params. Sorting
    // removes the arrival order, so in the expected lists a mail always precedes a push. Clearing
    // lets the next call count from zero.
    return LocalServer.requests.filter { it.method == "POST" }.map { r -> r.json().let { if (r.path == "/") "push ${it["title"]}|${it["tags"]}|${it["topic"]}"
        else it.getJSONObject("template_params").let { p -> "mail ${it["service_id"]} ${p["ticket_no"]} ${p["customer_name"]} ${p["to_email"]}" } } }
        .sorted().also { LocalServer.clear() }
}

class AlertsTest : CustomerFlowBase() {
    /**
     * LocalServer is cleared right after start, so nothing posted during seeding is counted. Cara
     * signs up last and stays signed in.
     */
    override suspend fun seed() { owner(); Repo.saveNotify(cfg); Repo.signOut(); customer(); LocalServer.start(); LocalServer.clear() }
    @After fun stop() = LocalServer.stop()

    @Test fun newTicketAndMessageReachTheShop() {
        file("Laptop fan", "Loud fan")
        // A new ticket sends the shop exactly one mail and one push.
        assertEquals(listOf("mail svc TKT-0001 Cara Client shop@x.test", "push New ticket TKT-0001: Laptop fan|[\"computer\",\"new\"]|shop-topic"), got(2))
        send("Type your message…", "Any news?")
        // A customer message sends only a push, titled with the ticket number and the customer's
        // name.
        assertEquals(listOf("push TKT-0001 – Cara Client|[\"speech_balloon\"]|shop-topic"), got(1))
    }
}

@RunWith(RobolectricTestRunner::class)
class AlertAndDownloadRulesTest {
    @After fun stop() = LocalServer.stop()

    @Test fun blankTopicOrEmailJsIdSendsNothingThere() {
        LocalServer.start(); LocalServer.clear()
        val o = Order(orderNo = "TKT-0009", title = "Till", customerName = "Mo", accountName = "Bolt")
        // Each config blanks one field. A topic of just a space drops the push, and any blank mail
        // field drops the mail. The four calls therefore give one mail, from the first config
        // only, and three pushes. With accountName set and no store, both texts name the sender as
        // "Bolt – head office".
        for (c in listOf(cfg.copy(ntfyTopic = " "), cfg.copy(emailjsService = ""), cfg.copy(emailjsTemplate = ""), cfg.copy(emailjsKey = "")))
            Alerts.newTicket(c, o)
        assertEquals(listOf("mail svc TKT-0009 Mo (Bolt – head office) shop@x.test") +
            List(3) { "push 🏬 Bolt – head office – New ticket TKT-0009: Till|[\"computer\",\"new\"]|shop-topic" }, got(4))
    }

    @Test fun downloadReportsRisingProgressToTheWhole() {
        // 300000 bytes are served. The test expects several progress values for them, never
        // falling and ending at exactly 1, and a saved file equal byte for byte to what was
        // served.
        val base = LocalServer.start(); LocalServer.serveUpdate(7, "1.6", "", ByteArray(300_000) { it.toByte() })
        val steps = mutableListOf<Float>()
        val f = runBlocking { Updater.downloadApk(Updater.Info(7, "1.6", "", "$base/tickets-7.apk")) { steps += it } }
        assertEquals(1f, steps.last()); assertTrue(steps.size > 1 && steps == steps.sorted())
        assertArrayEquals(LocalServer.files["tickets-7.apk"], f.readBytes())
    }
}

// Its own rule: under the default (unconfined) test dispatcher the row's callback runs on the IO thread, where no toast can show.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
class UpdateTest {
    /**
     * The version served here, code 6 "1.5", is the one the app reports as installed, so nothing
     * is offered until a test serves a higher code.
     */
    @get:Rule(order = 0) val fresh = object : ExternalResource() {
        override fun before() { StandIn.reset(); LocalServer.start(); LocalServer.serveUpdate(6, "1.5", ""); runBlocking { AppTest.owner() } }
        // Compose state written after the rule ends must be applied, or the next test never gets idle.
        override fun after() { row(6, "1.5", false); Updater.dismissedCode = 0; Snapshot.sendApplyNotifications(); LocalServer.stop() }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Returns whether the text is present instead of asserting, so see and assertFalse can use it.
     */
    private fun shows(t: String) = rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    private fun see(t: String, on: Boolean = true) = rule.waitUntil(5_000) { shows(t) == on }
    /**
     * onLast picks the last matching node when a text shows more than once, as with the row and
     * the dialog.
     */
    private fun tap(t: String) = rule.onAllNodesWithText(t).onLast().performClick()
    /** Serves [code] and checks through the menu's row ([ui]) or directly. */
    private fun row(code: Int, name: String, ui: Boolean = true) {
        LocalServer.serveUpdate(code, name, "Faster sync")
        // The UI path opens the App updates row and waits for its hint. Otherwise Updater.checkNow
        // runs directly, as after() does to leave the server on code 6.
        if (ui) { tap("App updates"); see("Tap to check for updates") } else runBlocking { Updater.checkNow { } }
    }

    @Test fun offersInstallsAndPostponesUpdates() {
        see("Tickets"); rule.onNodeWithContentDescription("Menu").performClick()
        // The served code equals the installed one, so the check only shows a toast.
        row(6, "1.5"); assertEquals("You're on the latest version (1.5).", ShadowToast.getTextOfLatestToast())
        row(7, "1.6"); see("Version 1.6 is ready. You have 1.5."); see("Faster sync")
        // After Later, code 7 is not offered again; Updater keeps it in dismissedCode, which
        // after() resets to 0.
        tap("Later"); see("Update available", false); row(7, "1.6"); assertFalse(shows("Update available"))
        // A higher code, 8, is still offered after code 7 was dismissed.
        row(8, "1.7"); see("Version 1.7 is ready. You have 1.5."); tap("Update now"); see("Install")
        val app = shadowOf(getApplication())
        // Without install permission, Install opens the unknown-sources settings. Once the
        // permission is granted, it starts a VIEW with the APK mime type.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)
        shadowOf(getApplication().packageManager).setCanRequestPackageInstalls(true); tap("Install")
        app.nextStartedActivity.run { assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive"), listOf(action, type)) }
    }
}
