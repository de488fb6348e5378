/*
 * Drives the business-clients editor on a tablet layout through a company's whole life: adding
 * stores and people, two refused saves, renaming, removing a person, and deleting the company.
 * After each save the test reads the accounts, accountLinks and orders documents directly. This
 * shows that saving writes one link per person or store email, spreads renames into existing
 * tickets, and that deleting removes the account and its links but leaves the tickets.
 */
package com.ixsaro.tickets.admin

import androidx.compose.ui.test.*
import com.ixsaro.tickets.AppTest
import com.ixsaro.tickets.data.Repo
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = TABLET)
class BusinessClientsTest : AppTest() {
    override suspend fun seed() {
        owner()
        Repo.db.collection("users").document("s1").set(mapOf("name" to "Sam", "email" to "sam@shop.test", "role" to "STAFF"))
        Repo.db.collection("accounts").document("other").set(mapOf("name" to "Other Co", "people" to listOf(mapOf("id" to "p", "email" to "taken@other.test"))))
    }

    private fun store(town: String, name: String, email: String) {
        click("Add store"); type("Town", town); type("Store name", name); type("Email (store login)", email); click("OK")
    }
    private fun person(name: String, email: String, head: Boolean, store: String? = null) {
        click("Add person"); type("Name", name); type("Email (their login)", email)
        // Clicking the first selectable option makes the person a head; otherwise a store name, if
        // given, is picked for them.
        if (head) rule.onAllNodes(isSelectable())[0].performClick()
        store?.let { click(it) }; click("OK")
    }
    private fun link(email: String) = doc("accountLinks/$email")
    private fun refused(msg: String) { click("Save"); waitFor(msg) }

    @Test fun companyStoresPeopleLinksRenamesTicketsDelete() {
        menu("Business clients"); waitFor("1 companies · 1 people")
        rule.onNodeWithContentDescription("Add company").performClick()
        type("Company name", "Beta Stores")
        store("Leeds", "Main", "leeds@beta.test"); store("York", "High", "york@beta.test")
        person("Hana Head", "hana@beta.test", true); person("Mo Manager", "mo@beta.test", false, "Leeds – Main")
        person("Tom", "taken@other.test", false); refused("taken@other.test already belongs to Other Co.")
        click("Tom", sub = true); type("Email (their login)", "SAM@shop.test"); click("OK")
        refused("sam@shop.test is a Contoso staff login – use the client's own email.")
        // With Tom removed, the save goes through and the Delete company button appears.
        click("Tom", sub = true); click("Remove"); click("Save"); waitFor("Delete company")
        val a = Repo.db.collection("accounts").get().result.documents.first { it.id != "other" }
        // Maps each store's town to its generated id, so later checks can refer to stores by town.
        val ids = (a.get("stores") as List<Map<String, String>>).associate { it["town"] to it["id"]!! }
        // Gives one link per email, in the order hana, mo, leeds, york: the head, the manager and
        // the two store logins.
        assertEquals(listOf("HEAD", "MANAGER", "STORE", "STORE"), listOf("hana", "mo", "leeds", "york").map { link("$it@beta.test").getString("level") })
        // The head is linked to every store id, and the manager and each store login only to their
        // own store.
        assertEquals(listOf(ids.values.sorted(), listOf(ids["Leeds"]), listOf(ids["Leeds"]), listOf(ids["York"])),
            listOf("hana", "mo", "leeds", "york").map { (link("$it@beta.test").get("storeIds") as List<*>).sortedBy { "$it" } })
        // One ticket per store, with the town passed as the first argument; later lines read these
        // back as orders/Leeds and orders/York.
        ids.forEach { (town, sid) -> ticket(town!!, "new", "accountId" to a.id, "accountName" to "Beta Stores", "storeId" to sid, "storeName" to "$town – x") }
        type("Company name", "Beta Group"); click("Leeds – Main", sub = true); type("Store name", "Central"); click("OK")
        click("Mo Manager", sub = true); click("Remove"); click("Save")
        // Renames reach tickets asynchronously, so the test waits for the Leeds store name before
        // checking the rest.
        rule.waitUntil(5_000) { doc("orders/Leeds").getString("storeName") == "Leeds – Central" }
        assertEquals(listOf("Beta Group", "Beta Group", "York – High"), listOf(doc("orders/Leeds").getString("accountName"),
            doc("orders/York").getString("accountName"), doc("orders/York").getString("storeName")))
        assertFalse(link("mo@beta.test").exists())
        click("York · Job York", sub = true); waitFor("#York Job York"); rule.onNodeWithContentDescription("Back").performClick()
        // Deleting the company returns the list to the single seeded company.
        click("Delete company"); click("Delete"); waitFor("1 companies · 1 people"); waitFor("Other Co")
        assertFalse(doc("accounts/${a.id}").exists())
        assertFalse(listOf("hana", "leeds", "york").any { link("$it@beta.test").exists() })
        // The company's tickets survive its deletion.
        assertTrue(doc("orders/Leeds").exists())
    }
}
