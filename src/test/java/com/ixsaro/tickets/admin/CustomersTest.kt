/*
 * Exercises the Customers screen on a tablet layout: adding a customer, the search box, editing
 * and deleting. Search filters both the stored customers and the separate list of customer logins,
 * which is seeded from the users collection. Each search call types a query, then waits for one
 * name to appear and another to disappear.
 */
package com.ixsaro.tickets.admin

import androidx.compose.ui.test.*
import com.ixsaro.tickets.AppTest
import com.ixsaro.tickets.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = TABLET)
class CustomersTest : AppTest() {
    override suspend fun seed() {
        owner()
        Repo.db.collection("users").document("c1").set(mapOf("name" to "Cara Login", "email" to "cara@x.test", "role" to "CUSTOMER"))
        Repo.db.collection("customers").document("k1").set(mapOf("name" to "Bob Builder", "phone" to "0831112222", "email" to "bob@b.test"))
    }

    /**
     * The query replaces the field's text, so each search starts fresh.
     */
    private fun search(q: String, shown: String, hidden: String) { type("Search name, phone or email", q); waitFor(shown); gone(hidden) }

    @Test fun addSearchEditDeleteAndLogins() {
        menu("Customers"); waitFor("Customer logins"); waitFor("Cara Login")
        rule.onNodeWithContentDescription("Add customer").performClick()
        type("Name", "Alice Able"); type("Phone", "0719998888"); type("Email", "Alice@A.test"); click("Save")
        waitFor("Alice Able")
        // No customer login matches "alice", so the logins section shows its empty text.
        search("alice", "Alice Able", "Bob Builder"); waitFor("No customer logins yet."); gone("Cara Login")
        search("ALICE@a.", "Alice Able", "Bob Builder")
        search("cara", "Cara Login", "Alice Able")
        // A phone-number prefix is enough to match.
        search("0831", "Bob Builder", "Alice Able")
        click("Bob Builder"); type("Name", "Bob Boulder"); click("Save"); waitFor("Bob Boulder")
        assertEquals("Bob Boulder", doc("customers/k1").getString("name"))
        // The second Delete node is the confirm button in the dialog.
        click("Bob Boulder"); click("Delete"); waitFor("Delete Bob Boulder?"); click("Delete", 1)
        gone("Bob Boulder"); assertFalse(doc("customers/k1").exists())
    }
}
