// Stand-in for Firebase, written for running under Robolectric: the hooks tests and runs use, and helpers the
// stand-in classes share.
package com.google.firebase

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Store
import java.util.Collections

object StandIn {
    /** False makes FirebaseApp.getApps empty, as in a build without google-services values. */
    @Volatile var configured = true

    /** Mails the stand-in "sent", as kind ("verify" or "reset") to address. */
    val mails: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())

    /** Empties the database, the accounts and the mails, signs every app out and forgets the apps. */
    fun reset() {
        configured = true
        mails.clear()
        synchronized(FirebaseApp.apps) { FirebaseApp.apps.clear() }
        FirebaseAuth.reset()
        Store.reset()
    }

    /** What following the verification mail's link does; a signed-in user sees it after reload(), as with the real one. */
    fun markEmailVerified(email: String) { FirebaseAuth.account(email).verified = true }

    /** Makes the login look created [ms] earlier (the app waits two minutes for a new login's profile). */
    fun backdate(email: String, ms: Long) { FirebaseAuth.account(email).createdAt -= ms }
}

/** Listeners are called on the main thread, as the real SDK calls them. */
internal fun onMain(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

internal fun done(): Task<Void?> = Tasks.forResult<Void?>(null)

internal fun <T> failed(e: Exception): Task<T> = Tasks.forException(e)

internal fun randomId(length: Int): String =
    (1..length).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
