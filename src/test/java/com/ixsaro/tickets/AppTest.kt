package com.ixsaro.tickets

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.firebase.StandIn
import com.ixsaro.tickets.data.Repo
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Base of the app's tests: a fresh stand-in database, [seed] run before MainActivity starts, then the Compose rule on it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule(order = 0) val fresh = object : ExternalResource() {
        override fun before() {
            // FileProvider keeps each authority's roots statically, from the first test's cache dir.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            StandIn.reset(); runBlocking { seed() }; idle()
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Runs before the activity starts; the default leaves the database empty. */
    open suspend fun seed() {}

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits until [text] shows (the stand-in's listeners post to the main looper). */
    fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    companion object {
        /** The owner's login, made as the first-time setup does, and signed in. */
        suspend fun owner(email: String = "owner@shop.test", pw: String = "secret1") {
            Repo.createOwner("Olive Owner", email, pw); Repo.signIn(email, pw)
        }
    }
}
