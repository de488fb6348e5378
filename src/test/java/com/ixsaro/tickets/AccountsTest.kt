/*
 * Drives the sign-in and account screens end to end through the Compose rule. Each class overrides
 * seed to put records into the database before MainActivity starts, or keeps the empty default.
 * Each test then types into fields found by their label, taps clickable text, and waits for screen
 * text that shows where the app landed. SignedOutTest reuses the owner seed but signs out
 * afterwards, so its tests start on sign-in.
 */
package com.ixsaro.tickets

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.StandIn
import com.ixsaro.tickets.data.Repo
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertTrue
import org.junit.Test

/** Owner setup, sign in/out, sign-up, password reset, recreate profile, switched off. */
abstract class AccountsTest : AppTest() {
    /**
     * performTextReplacement overwrites what the field holds, so retyping the password after a
     * failed attempt does not append to the wrong one.
     */
    fun type(label: String, v: String) = rule.onNodeWithText(label).performTextReplacement(v)
    /**
     * Requiring a click action as well as the text keeps onNode to the one tappable node, even
     * when the same words also show as plain text.
     */
    fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Each home screen is recognised by a text that only that home shows.
     */
    fun staffHome() = waitFor("Mine only")
    fun customerHome() = waitFor("Example Repair Shop")
}

/** Seeds the owner, signed out: the app opens on sign-in. */
abstract class SignedOutTest : AccountsTest() {
    override suspend fun seed() { owner(); Repo.signOut() }
}

/**
 * Keeps the default empty seed; with no users stored, the app opens on first-time setup.
 */
class OwnerSetupTest : AccountsTest() {
    @Test fun ownerSetupLandsOnStaffHome() {
        waitFor("First time setup", substring = true)
        type("Full name", "Olive Owner"); type("Email", "Owner@Shop.test"); type("Password", "secret1")
        tap("Create owner & sign in")
        staffHome()
    }
}

class SignInTest : SignedOutTest() {
    @Test fun wrongPasswordThenSignInAndOut() {
        waitFor("Forgot password?")
        // A wrong password must leave the form on sign-in with an error, and the same form must
        // then accept the right one.
        type("Email", "owner@shop.test"); type("Password", "wrong12"); tap("Sign in")
        waitFor("Wrong email or password.")
        type("Password", "secret1"); tap("Sign in")
        staffHome()
        rule.onNodeWithContentDescription("Menu").performClick()
        tap("Sign out")
        waitFor("Forgot password?")
    }

    @Test fun forgotPassword() {
        // With the email field empty, the first tap only prompts. The second tap sends the reset,
        // which StandIn records in mails as a ("reset", email) pair.
        tap("Forgot password?")
        waitFor("Type your email above first.")
        type("Email", "owner@shop.test"); tap("Forgot password?")
        waitFor("Reset link sent – check your email inbox.")
        assertTrue("reset" to "owner@shop.test" in StandIn.mails)
    }

    @Test fun customerSignUpLandsOnCustomerHome() {
        tap("New customer? Create a free account")
        type("Full name", "Cora Client"); type("Phone", "0821234567")
        type("Email", "cora@mail.test"); type("Password", "secret1")
        tap("Create account")
        customerHome()
        // Sign-up also sends a verification mail, recorded as ("verify", email).
        assertTrue("verify" to "cora@mail.test" in StandIn.mails)
    }
}

class RecreateProfileTest : AccountsTest() {
    override suspend fun seed() {
        // The auth login is made directly, with no profile record, and is left signed in. The app
        // therefore opens on the form that recreates the profile.
        owner(); Repo.auth.createUserWithEmailAndPassword("lost@mail.test", "secret1").await()
        StandIn.backdate("lost@mail.test", 180_000)
    }

    @Test fun loginWithoutProfileGetsRecreateForm() {
        waitFor("Set up your account")
        type("Full name", "Lee Lost"); type("Phone", "0827654321"); tap("Continue")
        customerHome()
    }
}

class SwitchedOffTest : AccountsTest() {
    override suspend fun seed() {
        // signUpCustomer leaves Cora signed in, so currentUser is her. Marking her record inactive
        // makes the app open on the switched-off notice.
        owner(); Repo.signUpCustomer("Cora Client", "0821234567", "cora@mail.test", "secret1")
        Repo.updateUser(Repo.auth.currentUser!!.uid, mapOf("active" to false))
    }

    @Test fun switchedOffAccountIsTold() { waitFor("Account switched off") }
}
