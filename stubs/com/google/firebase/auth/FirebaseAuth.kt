// Stand-in for Firebase, written for running under Robolectric: email+password sign-in kept in memory. Every
// FirebaseApp has its own signed-in user over the same accounts.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.StandIn
import com.google.firebase.done
import com.google.firebase.failed
import com.google.firebase.onMain
import com.google.firebase.randomId
import java.util.concurrent.CopyOnWriteArrayList

/** Carries the real service's messages, e.g. "The password is invalid or the user does not have a password." */
class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

internal class Account(val uid: String, val email: String, val password: String) {
    @Volatile var verified = false
    @Volatile var createdAt = System.currentTimeMillis()
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUserMetadata internal constructor(val creationTimestamp: Long)

class GetTokenResult internal constructor(val token: String?)

class FirebaseUser internal constructor(private val account: Account) {
    val uid: String get() = account.uid
    val email: String? get() = account.email
    val metadata: FirebaseUserMetadata? get() = FirebaseUserMetadata(account.createdAt)

    /** Read from the account at sign-in and by reload(), as the real one caches it. */
    var isEmailVerified: Boolean = account.verified
        private set

    /**
     * No mail goes out in this stub: the send is only recorded in StandIn.mails and succeeds at
     * once, unlike Firebase, which has its server email the address.
     */
    fun sendEmailVerification(): Task<Void?> { StandIn.mails += "verify" to account.email; return done() }

    fun reload(): Task<Void?> { isEmailVerified = account.verified; return done() }

    /**
     * In this stub the token is a fixed string built from the uid, and forceRefresh is ignored,
     * unlike Firebase, whose getIdToken gives a signed ID token (a JWT) that expires and can be
     * refreshed.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult("token-${account.uid}"))
}

class FirebaseAuth private constructor() {
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    @Volatile var currentUser: FirebaseUser? = null
        private set
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /** Called at once with the current state, then on every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) { listeners += listener; tell(listener) }

    fun removeAuthStateListener(listener: AuthStateListener) { listeners -= listener }

    /** Makes the account and signs it in; an email already used fails. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val e = email.lowercase()
        val a = synchronized(accounts) {
            when {
                !e.matches(EMAIL) -> return failed(badEmail())
                password.length < 6 -> return failed(FirebaseAuthException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"))
                e in accounts -> return failed(FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."))
                else -> Account(randomId(28), e, password).also { accounts[e] = it }
            }
        }
        return signedIn(a)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val a = synchronized(accounts) { accounts[email.lowercase()] }
        return when {
            !email.lowercase().matches(EMAIL) -> failed(badEmail())
            a == null -> failed(noUser())
            a.password != password -> failed(FirebaseAuthException("ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password."))
            else -> signedIn(a)
        }
    }

    /** "Sends" the reset mail (StandIn.mails); an unknown address fails, as without email enumeration protection. */
    fun sendPasswordResetEmail(email: String): Task<Void?> {
        val e = email.lowercase()
        return when {
            !e.matches(EMAIL) -> failed(badEmail())
            synchronized(accounts) { e !in accounts } -> failed(noUser())
            else -> { StandIn.mails += "reset" to e; done() }
        }
    }

    fun signOut() { currentUser = null; listeners.forEach { tell(it) } }

    private fun signedIn(a: Account): Task<AuthResult> {
        val u = FirebaseUser(a)
        currentUser = u
        listeners.forEach { tell(it) }
        return Tasks.forResult(AuthResult(u))
    }

    private fun tell(l: AuthStateListener) = onMain { if (l in listeners) l.onAuthStateChanged(this) }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        internal val accounts = HashMap<String, Account>()
        private val instances = HashMap<String, FirebaseAuth>()

        fun getInstance(): FirebaseAuth = getInstance(FirebaseApp.getInstance())

        fun getInstance(app: FirebaseApp): FirebaseAuth = synchronized(instances) { instances.getOrPut(app.name) { FirebaseAuth() } }

        private fun badEmail() = FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")

        private fun noUser() = FirebaseAuthException("ERROR_USER_NOT_FOUND",
            "There is no user record corresponding to this identifier. The user may have been deleted.")

        internal fun account(email: String): Account =
            synchronized(accounts) { accounts[email.lowercase()] } ?: throw IllegalArgumentException("No login for $email")

        internal fun reset() {
            synchronized(accounts) { accounts.clear() }
            synchronized(instances) { instances.values.toList() }.forEach { it.signOut() }
        }
    }
}
