/*
 * Tests Repo's account rules against a store that is reset before each test. `acc` holds York,
 * which has a store email, and Bath, which has none. Its people are a HEAD with an untrimmed
 * mixed-case email and an unknown store id, a MANAGER with one real and one missing store, and a
 * blank email. `dup` adds a second person using the HEAD's email.
 */
package com.ixsaro.tickets.admin

import com.google.firebase.StandIn
import com.ixsaro.tickets.AppTest.Companion.owner
import com.ixsaro.tickets.data.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @Before fun fresh() = StandIn.reset()
    private fun st(id: String, town: String, email: String = "") = StoreInfo(id, "S$id", town, email = email)
    private fun p(name: String, email: String, level: String = "MANAGER", vararg ids: String) = AccountPerson(name, name, email, level = level, storeIds = ids.toList())
    private val acc = Account("a", "Acme", stores = listOf(st("2", "York", "shop@acme.test"), st("1", "Bath")),
        people = listOf(p("H", " Boss@Acme.test", "HEAD", "x"), p("M", "m@acme.test", "MANAGER", "1", "gone"), p("Blank", " ")))
    private val dup = acc.copy(people = acc.people + p("Dup", "boss@acme.test"))
    private fun staff(email: String, role: String) = UserProfile("u", "U", email, role)

    @Test fun linksGiveEachEmailItsLevelAndStores() {
        val l = dup.links()
        // Keys follow the people in list order, followed by store emails. The blank email and the
        // later duplicate add nothing.
        assertEquals(listOf("boss@acme.test", "m@acme.test", "shop@acme.test"), l.keys.toList())
        // A HEAD's store ids follow the account's store order ("2", "1"), while the labels are
        // sorted alphabetically.
        assertEquals(listOf("H", "HEAD", listOf("2", "1"), listOf("Bath – S1", "York – S2")), l["boss@acme.test"]!!.run { listOf(name, level, storeIds, stores.map { it.label }) })
        assertEquals(listOf("1"), l["m@acme.test"]!!.storeIds)
        // Only York has an email, so only York gets a STORE entry.
        assertEquals(listOf("York – S2", "STORE", listOf("2")), l["shop@acme.test"]!!.run { listOf(name, level, storeIds) })
    }

    @Test fun emailProblemRefusesEmailsUsedTwiceOrElsewhere() {
        assertEquals("boss@acme.test is used for both H and Dup. Each login email can only be used once.", dup.emailProblem(emptyList(), emptyList()))
        // The account itself is not a clash, and neither is a customer with the same email.
        assertNull(acc.emailProblem(listOf(acc), listOf(staff("SHOP@acme.test", Roles.CUSTOMER))))
        // The other account's member matches despite the different case.
        assertEquals("m@acme.test already belongs to Other.", acc.emailProblem(listOf(Account("b", "Other", people = listOf(p("X", "M@acme.test")))), emptyList()))
        assertEquals("shop@acme.test is a Contoso staff login – use the client's own email.", acc.emailProblem(emptyList(), listOf(staff("Shop@Acme.test", Roles.ADMIN))))
    }

    @Test fun saveClearsHeadStoresDropsLinksAndRenamesOnlyItsTickets() {
        // `saveAccount` returns the account id, and the HEAD, first in the list, is stored with no
        // store ids.
        assertEquals("a", Repo.saveAccount(acc, null, emptyList()))
        assertEquals(emptyList<String>(), ((doc("accounts/a").get("people") as List<Map<String, *>>)[0]["storeIds"]))
        val t = listOf(Order("t1", accountId = "a", storeId = "1", storeName = "Bath – S1"), Order("t2", accountId = "b", accountName = "Other"),
            Order("t3", accountId = "a", accountName = "Acme", storeId = "zz", storeName = "Old"))
        t.forEach { Repo.db.collection("orders").document(it.id).set(mapOf("accountName" to it.accountName, "storeName" to it.storeName)) }
        // The name is trimmed, York is dropped, Bath is renamed, and only the HEAD is kept; the
        // old account and the tickets are passed in.
        Repo.saveAccount(acc.copy(name = " Acme Ltd ", stores = listOf(st("1", "Bath").copy(name = "New")), people = acc.people.take(1)), acc, t)
        // Only tickets of account "a" get the new account name, and only the one whose store still
        // exists gets the new store label.
        assertEquals(listOf("Acme Ltd", "Bath – New", "Other", "", "Acme Ltd", "Old"),
            t.flatMap { doc("orders/${it.id}").run { listOf(getString("accountName"), getString("storeName")) } })
        // Links for removed people and removed store emails are deleted, while the HEAD's link
        // stays.
        assertEquals(listOf(true, false, false), listOf("boss", "m", "shop").map { doc("accountLinks/$it@acme.test").exists() })
    }

    @Test fun staffLoginsKeepTheAdminSignedInAndRefuseAUsedEmail() = runBlocking {
        owner()
        Repo.createStaff("A", "a@shop.test", "secret1", Roles.STAFF); Repo.createStaff("B", "b@shop.test", "secret1", Roles.ADMIN)
        // A second staff login with an email already in use fails.
        assertTrue(runCatching { Repo.createStaff("C", "a@shop.test", "secret1", Roles.STAFF) }.isFailure)
        // Creating staff logins leaves the owner signed in.
        assertEquals("owner@shop.test", Repo.auth.currentUser?.email)
        // Owner plus two staff gives 3 user documents.
        assertEquals(3, Repo.db.collection("users").get().result.documents.size)
    }
}
