/*
 * Round-trips records through Repo into StandIn and reads them back through Repo's flows, with no
 * UI. Each test starts from a reset StandIn. now() gets a flow's first value by starting
 * collection on the main dispatcher, running the main looper so the listeners deliver, and then
 * reading the finished Deferred. The checks cover trimming and lower-casing of input, defaults for
 * missing settings, ticket numbering and notes, and account links that follow a customer's email.
 */
package com.ixsaro.tickets

import android.os.Looper
import com.google.firebase.StandIn
import com.google.firebase.firestore.FirebaseFirestore
import com.ixsaro.tickets.data.Account
import com.ixsaro.tickets.data.AccountPerson
import com.ixsaro.tickets.data.BehindAlert
import com.ixsaro.tickets.data.BusinessInfo
import com.ixsaro.tickets.data.DEFAULT_STAGES
import com.ixsaro.tickets.data.NotifyCfg
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.Stage
import com.ixsaro.tickets.data.StoreBrief
import com.ixsaro.tickets.data.StoreInfo
import com.ixsaro.tickets.data.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Records written through Repo into the Firebase stand-in and read back through Repo's live flows. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Before fun fresh() = StandIn.reset()

    /** The flow's first value, with the main looper run so the listeners deliver. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> Flow<T>.now(): T {
        // The async body runs only when the main looper is idled below. getCompleted throws if the
        // flow has not delivered by then.
        val d = CoroutineScope(Dispatchers.Main).async { first() }
        shadowOf(Looper.getMainLooper()).idle()
        return d.getCompleted()
    }

    /**
     * The profile of whoever is signed in; !! fails the test if no user is signed in or no profile
     * exists.
     */
    private fun me() = Repo.userFlow(Repo.auth.currentUser!!.uid).now()!!

    @Test fun ownerProfileAndSettings() {
        runBlocking { AppTest.owner(" Owner@Shop.test", "secret1") }
        val admin = me()
        assertEquals(UserProfile(admin.uid, "Olive Owner", "owner@shop.test", "ADMIN", true), admin)
        assertEquals(DEFAULT_STAGES, Repo.stagesFlow().now())
        assertEquals(BusinessInfo(), Repo.businessFlow().now())
        val stages = listOf(Stage("a", "Booked", 1L), Stage("b", "Fixed", 2L))
        Repo.saveStages(stages)
        assertEquals(stages, Repo.stagesFlow().now())
        val biz = BusinessInfo("Fixit", "1 Road", "011", "a@b.test", "VAT9", "Bank", "Terms", 12.5, "27821")
        Repo.saveBusiness(biz)
        assertEquals(biz, Repo.businessFlow().now())
        val cfg = NotifyCfg("topic", "n@b.test", "svc", "tpl", "key")
        Repo.saveNotify(cfg)
        assertEquals(cfg, Repo.notifyFlow().now())
        Repo.saveBehind(BehindAlert(true, 5, "b"))
        assertEquals(BehindAlert(true, 5, "b"), Repo.behindFlow().now())
        // Signing up switches currentUser to Cora, so me() now returns her. Her name and phone
        // come back trimmed.
        runBlocking { Repo.signUpCustomer(" Cora ", " 082 ", "Cora@Mail.test", "secret1") }
        val cora = me()
        assertEquals(UserProfile(cora.uid, "Cora", "cora@mail.test", "CUSTOMER", true, "082"), cora)
        // The admin's user list holds both profiles.
        assertEquals(setOf(admin, cora), Repo.usersFlow(admin).now().toSet())
    }

    @Test fun stagesFallBackToDefaults() {
        // An empty stage list reads back as DEFAULT_STAGES.
        Repo.saveStages(emptyList())
        assertEquals(DEFAULT_STAGES, Repo.stagesFlow().now())
        // Written straight to Firestore with only id and name. The missing third value reads back
        // as 0xFF42A5F5.
        FirebaseFirestore.getInstance().collection("settings").document("stages")
            .set(mapOf("stages" to listOf(mapOf("id" to "x", "name" to "X"))))
        assertEquals(listOf(Stage("x", "X", 0xFF42A5F5)), Repo.stagesFlow().now())
    }

    @Test fun ticketsAreNumberedWithNotesAndHistory() {
        runBlocking { AppTest.owner() }
        val admin = me()
        val order = Order(title = "Laptop", customerName = "Cora", customerEmail = " Cora@Mail.test", dueDate = 99L)
        val id = runBlocking { Repo.createTicket(order, DEFAULT_STAGES[0], "charger missing", admin) }
        val saved = Repo.orderFlow(id).now()!!
        // The first ticket is TKT-0001. Its email is trimmed and lower-cased, and it takes its
        // stage id from DEFAULT_STAGES[0].
        assertEquals(listOf("TKT-0001", "Laptop", "cora@mail.test", "new", "Ticket created", 99L, "staff"),
            listOf(saved.orderNo, saved.title, saved.customerEmail, saved.stageId, saved.stageName, saved.dueDate, saved.createdBy))
        // The creation note is kept in the internal record keyed by ticket id, not on the order.
        assertEquals("charger missing", Repo.internalFlow(admin).now()[id]!!.notes)
        assertEquals("Ticket created", Repo.historyFlow(id).now().single().note)
        // The number rises per created ticket, even for the same Order, giving TKT-0002.
        val next = runBlocking { Repo.createTicket(order, DEFAULT_STAGES[0], "", admin) }
        assertEquals("TKT-0002", Repo.orderFlow(next).now()!!.orderNo)
    }

    @Test fun accountWithLinks() {
        val york = StoreInfo("s1", "Main", "York", email = "york@co.test")
        val head = AccountPerson("p1", "Hank", " Hank@Co.test ", level = "HEAD", storeIds = listOf("s1"))
        val acc = Account(name = " Co ", stores = listOf(york), people = listOf(head))
        val id = Repo.saveAccount(acc, null, emptyList())
        val saved = Repo.accountFlow(id).now()!!
        assertEquals(acc.copy(id = id, name = "Co", stores = listOf(york),
            people = listOf(head.copy(email = "hank@co.test", storeIds = emptyList()))), saved)
        runBlocking { Repo.signUpCustomer("Hank", "1", "hank@co.test", "secret1") }
        // The link appears only once the email is verified and Repo has refreshed that flag.
        StandIn.markEmailVerified("hank@co.test"); runBlocking { Repo.refreshVerified() }
        val link = Repo.linkFlow().now()!!
        assertEquals(listOf(id, "Co", "HEAD", listOf(StoreBrief("s1", "York – Main"))),
            listOf(link.accountId, link.accountName, link.level, link.stores))
        // Saving with no people, passing the previous version, removes the signed-in customer's
        // link, so linkFlow gives null.
        Repo.saveAccount(saved.copy(people = emptyList()), saved, emptyList())
        assertNull(Repo.linkFlow().now())
    }
}
