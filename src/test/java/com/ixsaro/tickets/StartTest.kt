/*
 * With an empty database the app opens on owner setup, and with `StandIn.configured` set to false
 * it opens on the one-step setup screen.
 */
package com.ixsaro.tickets

import androidx.compose.ui.test.onNodeWithText
import com.google.firebase.StandIn
import org.junit.Test

class StartTest : AppTest() {
    @Test fun emptyDatabaseShowsOwnerSetup() {
        waitFor("First time setup", substring = true)
        rule.onNodeWithText("Create owner & sign in").assertExists()
    }
}

class UnconfiguredStartTest : AppTest() {
    override suspend fun seed() { StandIn.configured = false }

    @Test fun withoutFirebaseShowsSetupScreen() {
        waitFor("One quick setup step")
    }
}
