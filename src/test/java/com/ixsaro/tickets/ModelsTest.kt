/*
 * Checks the pure model rules the screens rely on: how an account's people and store emails become
 * per-email login links, when a login email is refused, how quote totals are worked out, how
 * minutes are formatted and which stages apply when none are stored. The fixtures `york` and
 * `bath` are two stores, each with an email. `person` builds an account member, and `acc` wraps
 * members into an account that always holds both stores. Every test builds its own values, so no
 * state is shared between tests.
 */
package com.ixsaro.tickets

import com.ixsaro.tickets.data.Account
import com.ixsaro.tickets.data.AccountPerson
import com.ixsaro.tickets.data.DEFAULT_STAGES
import com.ixsaro.tickets.data.Pricing
import com.ixsaro.tickets.data.QuoteLine
import com.ixsaro.tickets.data.StoreBrief
import com.ixsaro.tickets.data.StoreInfo
import com.ixsaro.tickets.data.Totals
import com.ixsaro.tickets.data.UserProfile
import com.ixsaro.tickets.data.computeTotals
import com.ixsaro.tickets.data.emailProblem
import com.ixsaro.tickets.data.fmtMinutes
import com.ixsaro.tickets.data.links
import com.ixsaro.tickets.data.stagesFrom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules in Models.kt that the screens rest on. */
class ModelsTest {
    private val york = StoreInfo("s1", "Main", "York", email = "York@Co.test")
    private val bath = StoreInfo("s2", "Two", "Bath", email = "bath@co.test")
    /**
     * The store ids are a vararg placed before `name`, so callers pass email, level and then ids
     * by position, and give `name` only by keyword.
     */
    private fun person(email: String, level: String = "MANAGER", vararg ids: String, name: String = "P") =
        AccountPerson(name = name, email = email, level = level, storeIds = ids.toList())
    private fun acc(id: String, vararg people: AccountPerson) = Account(id, "Co$id", stores = listOf(york, bath), people = people.toList())

    @Test fun linksGiveEachEmailItsStores() {
        // The input mixes several cases: an untrimmed upper-case email, a store id that does not
        // exist, a person whose email matches York's store email, a repeated email, and a blank
        // one.
        val l = acc("a", person(" Hank@Co.test ", "HEAD", "s1"), person("mo@co.test", "MANAGER", "s1", "gone"),
            person("york@co.test", name = "Yolanda"), person("mo@co.test", "HEAD"), person(" ")).links()
        // Emails are trimmed and lower-cased, a blank email gets no entry, and store emails get
        // entries alongside people.
        assertEquals(setOf("hank@co.test", "mo@co.test", "york@co.test", "bath@co.test"), l.keys)
        // A HEAD gets every store of the account, whatever ids were listed, ordered by "Town –
        // Name" label, so Bath comes before York.
        assertEquals(listOf(StoreBrief("s2", "Bath – Two"), StoreBrief("s1", "York – Main")), l.getValue("hank@co.test").stores)
        assertEquals(setOf("s1", "s2"), l.getValue("hank@co.test").storeIds.toSet())
        // The first entry for a repeated email wins (MANAGER, not the later HEAD), and the unknown
        // id "gone" is dropped.
        assertEquals("MANAGER" to listOf("s1"), l.getValue("mo@co.test").let { it.level to it.storeIds })
        // A person using a store's email keeps their own level and name over the store entry.
        assertEquals("MANAGER" to "Yolanda", l.getValue("york@co.test").let { it.level to it.name })
        // A store email with no matching person becomes a STORE entry named after its label and
        // carries the account id and name.
        assertEquals(listOf("STORE", "Bath – Two", "a", "Coa"), l.getValue("bath@co.test").let { listOf(it.level, it.name, it.accountId, it.accountName) })
    }

    @Test fun emailProblems() {
        val a = acc("a", person("x@co.test", name = "Ann"), person(" X@co.test", name = "Bob"))
        // Duplicates are compared after trimming and lower-casing, and both people are named in
        // list order.
        assertEquals("x@co.test is used for both Ann and Bob. Each login email can only be used once.", a.emailProblem(emptyList(), emptyList()))
        val b = acc("b", person("mo@co.test"))
        // Account "a" has the same stores, so York's store email clashes, and the message names
        // the other account.
        assertEquals("york@co.test already belongs to Coa.", b.emailProblem(listOf(acc("a"), b), emptyList()))
        // An entry with the same id is the account itself, even under an old name, and a CUSTOMER
        // profile with the same email, in any case, is not a clash.
        assertNull(b.emailProblem(listOf(b.copy(name = "Old")), listOf(UserProfile(email = "MO@co.test", role = "CUSTOMER"))))
        // A profile left on its default role counts as a staff login.
        assertEquals(true, b.emailProblem(listOf(b), listOf(UserProfile(email = "MO@co.test")))?.contains("staff login"))
    }

    @Test fun totalsTakeDiscountBeforeVat() {
        val lines = listOf(QuoteLine("1", "Part", 2.0, 50.0), QuoteLine("2", "Labour", 1.0, 30.0))
        // Subtotal 2×50 + 1×30 = 130; less the 30 discount gives 100; 15% VAT gives 15; total 115.
        assertEquals(Totals(130.0, 30.0, 15.0, 115.0), computeTotals(Pricing(lines, 30.0), 15.0))
        // A discount above the subtotal is kept as given, but the VAT and the total bottom out at
        // 0.
        assertEquals(Totals(130.0, 200.0, 0.0, 0.0), computeTotals(Pricing(lines, 200.0), 15.0))
    }

    @Test fun minutesAndDefaultStages() {
        // Whole hours drop the minutes part, and a negative count shows as "0m".
        assertEquals(listOf("1h 12m", "1h", "5m", "0m"), listOf(72L, 60L, 5L, -3L).map { fmtMinutes(it) })
        assertEquals(DEFAULT_STAGES, stagesFrom(null))
    }
}
