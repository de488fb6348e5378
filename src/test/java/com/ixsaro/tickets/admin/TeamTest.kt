/*
 * Has an admin add a technician login, then checks that the owner stays signed in, that the
 * technician can sign in, and that the role can be changed. A switched-off account is refused at
 * sign-in, and deleting the login removes it from the team.
 */
package com.ixsaro.tickets.admin

import com.ixsaro.tickets.AppTest
import com.ixsaro.tickets.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Test

class TeamTest : AppTest() {
    override suspend fun seed() = owner()

    @Test fun adminAddsTechnicianWhoSignsInThenIsSwitchedOffAndRemoved() {
        menu("Team")
        type("Full name", "Tina Tech"); type("Email", "Tina@Shop.test"); type("Password (6+ characters)", "secret2")
        click("Add login"); waitFor("Login created for Tina@Shop.test")
        // Creating the login does not change the signed-in user.
        assertEquals("owner@shop.test", Repo.auth.currentUser?.email)
        // The email entered with capitals is shown in lower case.
        waitFor("tina@shop.test · Technician")
        signIn("tina@shop.test", "secret2"); waitFor("Tickets")
        signIn("owner@shop.test", "secret1"); menu("Team")
        click("Role: Technician"); click("Admin"); waitFor("tina@shop.test · Admin")
        // The second Switch off match belongs to Tina's row.
        click("Switch off", 1); waitFor("tina@shop.test · Admin · switched off")
        signIn("tina@shop.test", "secret2"); waitFor("Account switched off")
        signIn("owner@shop.test", "secret1"); menu("Team")
        // The second Delete opens the confirm dialog, and the third Delete node confirms it.
        click("Delete", 1); click("Delete", 2)
        gone("Tina Tech")
    }
}
