package com.ixsaro.tickets.admin

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import com.ixsaro.tickets.AppTest
import com.ixsaro.tickets.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Edits the status list: adding a status, colouring it, moving it, and deleting statuses. It then
 * checks the stored list, the home chips, and the statuses offered on a ticket. A status still
 * used by a ticket is not deleted; the test gets a warning instead, renames it, and reaches the
 * ticket through its business client.
 */
class StatusesTest : AppTest() {
    override suspend fun seed() {
        owner(); ticket("T1", "progress", "stageName" to "In progress", "accountId" to "acme")
        Repo.db.collection("accounts").document("acme").set(mapOf("name" to "Acme Corp"))
    }

    // Swatches and the up/down/delete icons carry no text: 4 per row, in row order.
    private val bare = hasClickAction() and !hasSetTextAction() and
        !SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription)
    /**
     * Rows hold four bare nodes each, so row r, icon k is node r × 4 + k; nodes inside a dialog
     * are left out so the index stays stable.
     */
    private fun icon(row: Int, k: Int) = rule.onAllNodes(bare and !hasAnyAncestor(isDialog()))[row * 4 + k].performClick()

    @Test fun statusesEditedShowOnHomeChipsAndDetail() {
        menu("Statuses")
        click("Add status"); type("Status 3", "Waiting parts")
        // The first icon of the new third row opens a dialog, and its ninth bare node is picked;
        // the stored colour is checked later.
        icon(2, 0); rule.onAllNodes(bare and hasAnyAncestor(isDialog()))[8].performClick()
        // Moves Waiting parts above In progress.
        icon(2, 1)
        // In progress is now third and still used by T1, so deleting it only shows a warning.
        icon(2, 3); waitFor("\"In progress\" is used by 1 tickets"); click("OK")
        // Ticket created has no tickets, so the first row is deleted.
        icon(0, 3); gone("Ticket created")
        type("Status 2 (1 in use)", "On the bench")
        click("Save")
        waitFor("Tickets")
        val stored = doc("settings/stages").get("stages") as List<Map<String, Any?>>
        assertEquals(listOf("Waiting parts", "On the bench", "Completed"), stored.map { it["name"] })
        // The colour chosen in the dialog was saved for Waiting parts.
        assertEquals(0xFFEF5350, stored[0]["color"])
        waitFor("Waiting parts"); gone("Ticket created")
        menu("Business clients"); click("Acme Corp")
        click("T1 · Job T1 · On the bench"); waitFor("● On the bench"); click("Change status…")
        waitFor("Waiting parts"); waitFor("Completed")
        // The renamed status is no longer offered under its old name.
        rule.onAllNodes(hasText("In progress") and hasClickAction()).assertCountEquals(0)
    }
}
