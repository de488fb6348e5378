/*
 * Checks the behind-schedule warning settings end to end. Four tickets are seeded around today,
 * and at first the Overdue filter shows none of them. The test then switches the warning on with
 * two days and Completed as the ready status, checks the stored settings, and checks which tickets
 * the filter now keeps.
 */
package com.ixsaro.tickets.admin

import androidx.compose.ui.test.*
import com.ixsaro.tickets.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

class BehindTest : AppTest() {
    private val day = 86_400_000L
    override suspend fun seed() {
        owner(); val now = System.currentTimeMillis()
        ticket("A", "new", "dueDate" to now + day); ticket("B", "new", "dueDate" to now + 3 * day)
        ticket("C", "progress", "dueDate" to now - day); ticket("D", "done", "dueDate" to now - day)
    }

    @Test fun warningOnWithTwoDaysAndReadyStatusDrivesOverdue() {
        waitFor("A – Job A"); click("Overdue"); waitFor("No tickets"); click("All")
        menu("Behind-schedule warning")
        rule.onNode(isToggleable()).performClick(); type("Days before the promise date", "2")
        click("Ready status: In progress"); click("Completed"); click("Save")
        assertEquals(mapOf("behindOn" to true, "behindDays" to 2L, "readyStageId" to "done"), doc("settings/alerts").data)
        waitFor("Due in 1 day(s)"); waitFor("Overdue by 1 day(s)")
        // B is due in three days, outside the two-day window, and D is already at the ready
        // status, so the filter drops both.
        click("Overdue"); gone("B – Job B"); gone("D – Job D")
        waitFor("A – Job A"); waitFor("C – Job C")
    }
}
