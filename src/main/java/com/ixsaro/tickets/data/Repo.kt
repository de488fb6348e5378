/*
 * Provides one shared Firestore and FirebaseAuth access point: each read is a live Flow built on a
 * snapshot listener that re-attaches after errors, and each write is started without waiting, with
 * any failure logged and pushed to `errors` through `report`. Role checks on `UserProfile` decide
 * which queries a caller gets, so people outside the floor get empty flows instead of touching
 * restricted collections. Ticket data is split across the `orders` document, its subcollections
 * (`history`, `photos`, `time`, `queries`, `messages`) and the `pricing`, `quotes` and `internal`
 * documents that share the ticket's id. Account saves also keep the `accountLinks` documents keyed
 * by email in step with the account. Suspend functions are used only where a caller needs the
 * outcome, such as sign-up, sign-in, ticket numbering and the owner bootstrap.
 */
package com.ixsaro.tickets.data

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.ixsaro.tickets.ui.money
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.tasks.await

// ---------------------------------------------------------------------
// Repo — singleton data layer over Firebase.
//
// It owns its own supervised scope. Reads return live Flows; writes are
// fire-and-forget and report failures through `errors`.
// ---------------------------------------------------------------------
object Repo {
    private const val TAG = "Repo"

    /** Failed writes, as user-readable messages. */
    val errors = MutableSharedFlow<String>(extraBufferCapacity = 10)

    /**
     * SupervisorJob means one failed child, such as a `deleteOrder` run, does not cancel the scope
     * or the other jobs in it. Work runs on the main dispatcher, so any blocking call here would
     * stall the UI.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Lazy: resolved on first use.
    val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    /**
     * Firestore and Auth are resolved on first access, so `isConfigured` can be checked first
     * without touching either instance.
     */
    val db: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }

    /**
     * True once at least one FirebaseApp exists for the process. With none, the lazy `auth` and
     * `db` getters would fail on first use.
     */
    fun isConfigured(context: Context): Boolean =
        FirebaseApp.getApps(context).isNotEmpty()

    // ---- collection handles ----

    private val users get() = db.collection("users")
    /**
     * Each getter builds a fresh CollectionReference on every access instead of caching one.
     */
    internal val orders get() = db.collection("orders")
    internal val pricing get() = db.collection("pricing")
    internal val quotes get() = db.collection("quotes")
    internal val internal get() = db.collection("internal")
    private val customers get() = db.collection("customers")
    internal val settings get() = db.collection("settings")
    private val accounts get() = db.collection("accounts")
    private val accountLinks get() = db.collection("accountLinks")

    /**
     * Adds a failure listener and returns the same task, so a write can be chained as
     * `.report("…")` and still be awaited. `tryEmit` never suspends. With no collector the message
     * is dropped, and once ten are buffered for a slow collector further ones are lost.
     */
    internal fun <T> Task<T>.report(what: String): Task<T> = addOnFailureListener {
        Log.w(TAG, "$what failed", it)
        errors.tryEmit("$what failed: ${it.message}")
    }

    // -----------------------------------------------------------------
    // Live read helpers.
    //
    // A listener error ends the callback flow; retryWhen re-attaches it
    // a few times with a growing delay.
    // -----------------------------------------------------------------

    private fun DocumentReference.flow(): Flow<DocumentSnapshot> = callbackFlow {
        // A listener error closes the channel with that error, which ends this flow and hands the
        // error to `retryWhen`. Null snapshots without an error are skipped.
        val registration = addSnapshotListener { snap, err ->
            if (err != null) close(err) else if (snap != null) trySend(snap)
        }
        // Runs when the collector cancels or the channel closes, detaching the Firestore listener
        // so it does not outlive the flow.
        awaitClose { registration.remove() }
    }.retryWhen { cause, attempt ->
        Log.w(TAG, "document listener $path", cause)
        // Attempts 0 to 5 retry and attempt 6 gives up, so after six re-attachments the last
        // listener error reaches the collector.
        if (attempt >= 6) false else {
            // The shift is capped at 3, so the waits are 750, 1500, 3000, 6000, 6000 and 6000 ms.
            delay(750L shl attempt.coerceAtMost(3).toInt()) // 0.75s … 6s
            true
        }
    }

    /**
     * Same listen-and-retry scheme as the document variant above, for queries and whole
     * collections; its log line carries no path.
     */
    private fun Query.flow(): Flow<QuerySnapshot> = callbackFlow {
        val registration = addSnapshotListener { snap, err ->
            if (err != null) close(err) else if (snap != null) trySend(snap)
        }
        awaitClose { registration.remove() }
    }.retryWhen { cause, attempt ->
        Log.w(TAG, "collection listener", cause)
        if (attempt >= 6) false else {
            delay(750L shl attempt.coerceAtMost(3).toInt()) // 0.75s … 6s
            true
        }
    }

    /**
     * Emits the signed-in user, or null after sign-out, each time FirebaseAuth reports an
     * auth-state change. The listener is removed when collection stops.
     */
    fun authFlow(): Flow<FirebaseUser?> = callbackFlow {
        val l = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
        auth.addAuthStateListener(l)
        awaitClose { auth.removeAuthStateListener(l) }
    }

    // ---- live profile ----

    fun userFlow(uid: String): Flow<UserProfile?> =
        users.document(uid).flow().map { d -> if (d.exists()) d.toUser() else null }

    /**
     * Users outside the floor get a constant empty list and no listener on `users` is attached.
     */
    fun usersFlow(me: UserProfile): Flow<List<UserProfile>> {
        if (!me.isFloor()) return flowOf(emptyList())
        return users.flow().map { s -> s.documents.map { d -> d.toUser() } }
    }

    /**
     * The four settings flows below each follow one fixed document in `settings` and turn every
     * snapshot into a value with the matching `…From` function.
     */
    fun stagesFlow(): Flow<List<Stage>> =
        settings.document("stages").flow().map { d -> stagesFrom(d) }

    fun businessFlow(): Flow<BusinessInfo> =
        settings.document("business").flow().map { d -> businessFrom(d) }

    fun notifyFlow(): Flow<NotifyCfg> =
        settings.document("notify").flow().map { d -> notifyFrom(d) }

    fun behindFlow(): Flow<BehindAlert> =
        settings.document("alerts").flow().map { d -> behindFrom(d) }

    /**
     * `set` without merge replaces the whole `alerts` document with the map, so fields missing
     * from `toMap()` are removed.
     */
    fun saveBehind(cfg: BehindAlert) {
        settings.document("alerts").set(cfg.toMap()).report("Save behind-schedule warning")
    }

    fun saveNotify(cfg: NotifyCfg) {
        settings.document("notify").set(cfg.toMap()).report("Save notification settings")
    }

    // ---- live orders ----
    // Staff see everything. A customer sees the tickets filed under their
    // uid; with a verified email also those carrying that email, and with
    // a business link the account's tickets (the whole account for head
    // office, otherwise only the linked stores).

    fun ordersFlow(me: UserProfile, link: AccountLink? = null): Flow<List<Order>> {
        // Staff listen to the whole `orders` collection. Everything below applies only to
        // customers.
        if (!me.isCustomer()) return orders.flow()
            .map { s -> s.documents.map { d -> d.toOrder() } }
        val mine = orders.whereEqualTo("customerUid", me.uid).flow()
            .map { s -> s.documents.map { d -> d.toOrder() } }
        // The signed-in user is read once, when the flow is built. A later sign-in or verification
        // only takes effect when the caller builds a new flow.
        val user = auth.currentUser
        val email = user?.email?.lowercase()
        // Without a verified email only tickets filed under the uid are shown. Email matching is
        // skipped because an unverified address could claim someone else's tickets.
        if (user?.isEmailVerified != true || email.isNullOrBlank()) return mine
        val byEmail = orders.whereEqualTo("customerEmail", email).flow()
            .map { s -> s.documents.map { d -> d.toOrder() } }
        // `combine` emits only after both inputs have emitted once. `distinctBy` keeps the first
        // copy, so a ticket found by both uid and email appears once, taken from `mine`.
        val base = combine(mine, byEmail) { a, b -> (a + b).distinctBy { it.id } }
        if (link == null || link.accountId.isBlank()) return base
        val parts = when {
            // Head office gets one query for the whole account. Other links get one query per
            // store: with storeIds [s1, s2] that makes two `accountId` and `storeId` listeners.
            link.isHead -> listOf(
                orders.whereEqualTo("accountId", link.accountId).flow()
                    .map { s -> s.documents.map { d -> d.toOrder() } }
            )
            else -> link.storeIds.map { sid ->
                orders.whereEqualTo("accountId", link.accountId).whereEqualTo("storeId", sid).flow()
                    .map { s -> s.documents.map { d -> d.toOrder() } }
            }
        }
        // A non-head link with no stores produces no queries, and `combine` over an empty list
        // would never emit, so the uid and email result is returned alone.
        if (parts.isEmpty()) return base
        // Flattens the per-store lists in store order. A ticket is in only one store, so
        // duplicates can arise only against `base`, and those are removed on the next line.
        val company = combine(parts) { arr -> arr.toList().flatten() }
        return combine(base, company) { a, b -> (a + b).distinctBy { it.id } }
    }

    // ---- business accounts (client companies + head office) ----

    fun accountsFlow(me: UserProfile): Flow<List<Account>> {
        // Only floor users may list business accounts. Everyone else gets an empty list without a
        // query.
        if (!me.isFloor()) return flowOf(emptyList())
        return accounts.flow().map { s -> s.documents.map { d -> d.toAccount() } }
    }

    fun accountFlow(id: String): Flow<Account?> =
        accounts.document(id).flow().map { d -> if (d.exists()) d.toAccount() else null }

    /**
     * Links are stored under the lowercased email as the document id, so only a verified,
     * non-blank email can find one. Otherwise this emits a single null and ends.
     */
    fun linkFlow(): Flow<AccountLink?> {
        val user = auth.currentUser
        val email = user?.email?.lowercase()
        if (user == null || !user.isEmailVerified || email.isNullOrBlank()) return flowOf(null)
        return accountLinks.document(email).flow().map { d -> if (d.exists()) d.toAccountLink() else null }
    }

    /**
     * Returns the account id at once, before any write finishes. A blank id gets a new generated
     * document id, and that id is written into the saved account.
     */
    fun saveAccount(a: Account, previous: Account?, existingOrders: List<Order>): String {
        val ref = if (a.id.isBlank()) accounts.document() else accounts.document(a.id)
        val fixed = a.copy(
            id = ref.id, name = a.name.trim(),
            // Head-office people are not tied to any store.
            people = a.people.map { if (it.level == "HEAD") it.copy(storeIds = emptyList()) else it },
        )
        // The account and its email links go into one batch, so they are committed together or not
        // at all.
        val batch = db.batch().set(ref, fixed.toMap())
        val wantedLinks = fixed.links()
        // Link documents for emails dropped since `previous` are deleted. Emails that are still
        // present are overwritten by the next line rather than deleted.
        previous?.let {
            it.links().keys.filter { k -> k !in wantedLinks }
                .forEach { k -> batch.delete(accountLinks.document(k)) }
        }
        wantedLinks.forEach { (email, l) -> batch.set(accountLinks.document(email), l.toMap()) }
        // The rename updates below are separate writes started right away. They do not wait for
        // this batch and are not part of it.
        batch.commit().report("Save business client")
        // Carry account/store renames onto existing tickets.
        previous?.let {
            // Maps store id to its `label`, built from the trimmed name and town, so the
            // comparison is against the same label a ticket would carry.
            val storeNames = fixed.stores.associate { s -> s.id to s.copy(name = s.name.trim(), town = s.town.trim()).label }
            // A ticket is updated when its account name differs, or when it has a store id known
            // to this account whose label changed. A store id no longer in the account keeps its
            // old `storeName`.
            existingOrders
                .filter { o -> o.accountId == fixed.id && (o.accountName != fixed.name.trim() ||
                    (o.storeId.isNotBlank() && storeNames[o.storeId] != null && storeNames[o.storeId] != o.storeName)) }
                .forEach { o ->
                    orders.document(o.id).update(
                        mapOf("accountName" to fixed.name.trim(),
                              "storeName" to (storeNames[o.storeId] ?: o.storeName)),
                    ).report("Update ticket names")
                }
        }
        return ref.id
    }

    /**
     * Removes the account and all its email links in one batch. Tickets that carry this
     * `accountId` are not changed here.
     */
    fun deleteAccount(a: Account) {
        val ref = accounts.document(a.id)
        val batch = db.batch()
        a.links().keys.forEach { batch.delete(accountLinks.document(it)) }
        batch.delete(ref)
        batch.commit().report("Delete business client")
    }

    fun orderFlow(id: String): Flow<Order?> =
        orders.document(id).flow().map { d -> if (d.exists()) d.toOrder() else null }

    // ---- live internal + pricing (floor only) ----

    fun internalFlow(me: UserProfile): Flow<Map<String, Internal>> {
        // Internal notes and timer data are floor-only. Other users get an empty map and no
        // listener.
        if (!me.isFloor()) return flowOf(emptyMap())
        // Keyed by document id, which is the ticket id, so callers can look up a ticket's internal
        // record directly.
        return internal.flow().map { s -> s.documents.associate { d -> d.id to d.toInternal() } }
    }

    /**
     * Pricing is the editable working copy; a missing document means no price has been entered
     * yet.
     */
    fun pricingFlow(orderId: String): Flow<Pricing?> =
        pricing.document(orderId).flow().map { d -> if (d.exists()) pricingFrom(d) else null }

    // ---- quotes (sent snapshot, separate from editable pricing) ----

    fun quoteFlow(orderId: String): Flow<QuoteSnap?> =
        quotes.document(orderId).flow().map { quoteFrom(it) }

    // ---- history (newest first) ----

    fun historyFlow(orderId: String): Flow<List<StageEvent>> =
        orders.document(orderId).collection("history")
            .orderBy("at", Query.Direction.DESCENDING).flow()
            .map { s -> s.documents.map { d -> d.toStageEvent() } }

    // ---- photos (newest first) ----

    fun photosFlow(orderId: String): Flow<List<OrderPhoto>> =
        orders.document(orderId).collection("photos")
            .orderBy("createdAt", Query.Direction.DESCENDING).flow()
            .map { s -> s.documents.map { d -> d.toPhoto() } }

    // ---- customers ----

    fun customersFlow(): Flow<List<Customer>> =
        customers.flow().map { s -> s.documents.map { d -> d.toCustomer() } }

    // =================================================================
    // Writes
    // =================================================================

    // ---- auth ----

    /**
     * True when no owner exists yet, read from the public bootstrap
     * settings doc. Null when the check failed or timed out.
     */
    suspend fun needsOwnerSetup(): Boolean? = try {
        // Bounded so an unreachable server can't hang the caller.
        withTimeoutOrNull(8_000) {
            // True means the bootstrap document is absent. `withTimeoutOrNull` yields null after 8
            // s, and the catch yields null on any thrown error, so callers must treat null as
            // unknown rather than as false.
            !db.collection("settings").document("bootstrap").get().await().exists()
        }
    } catch (e: Exception) {
        // The error is only logged here; it is not sent to `errors`, since this is a read and not
        // a write.
        Log.w(TAG, "bootstrap check", e); null
    }

    /**
     * Creating the login also signs that user in on the main auth instance, so the batch below
     * runs as the new owner.
     */
    suspend fun createOwner(name: String, email: String, password: String) {
        val cred = auth.createUserWithEmailAndPassword(email.trim(), password).await()
        val uid = cred.user!!.uid
        // Seeds the admin profile, the bootstrap marker that `needsOwnerSetup` looks for, the
        // default stages, empty business info and a ticket counter starting at 1. Awaiting the
        // commit lets failures reach the caller.
        val batch = db.batch()
            .set(users.document(uid), UserProfile(uid, name.trim(), email.trim(), Roles.ADMIN, true).toMap())
            .set(settings.document("bootstrap"), mapOf("done" to true, "owner" to uid, "at" to System.currentTimeMillis()))
            .set(settings.document("stages"), stagesDoc(DEFAULT_STAGES))
            .set(settings.document("business"), BusinessInfo().toMap())
            .set(db.collection("counters").document("orders"), mapOf("next" to 1L))
        batch.commit().await()
    }

    /** Creates an account, a customer profile, and sends the verification email. */
    suspend fun signUpCustomer(name: String, phone: String, email: String, password: String) {
        // Creating the login signs the new user in, so the profile write that follows is made by
        // that user for their own uid.
        val cred = auth.createUserWithEmailAndPassword(email.trim(), password).await()
        val user = cred.user!!
        // The email is lowercased here to match the lowercased address the order and link queries
        // use.
        users.document(user.uid).set(mapOf(
            "name" to name.trim(), "phone" to phone.trim(),
            "email" to email.trim().lowercase(), "role" to Roles.CUSTOMER,
            "active" to true, "createdAt" to System.currentTimeMillis())).await()
        // A failed verification mail is only logged; it can be resent later.
        try {
            user.sendEmailVerification().await()
        } catch (e: Exception) {
            Log.w(TAG, "verify email", e)
        }
    }

    /**
     * Does nothing when no one is signed in.
     */
    suspend fun resendVerification() { auth.currentUser?.sendEmailVerification()?.await() }

    /**
     * Returns false when signed out. The user is reloaded first so the local `isEmailVerified`
     * reflects a link clicked elsewhere.
     */
    suspend fun refreshVerified(): Boolean {
        val u = auth.currentUser ?: return false
        u.reload().await()
        // Force a fresh ID token so it carries the new verification state.
        u.getIdToken(true).await()
        // The value is read again from `auth.currentUser` after the reload rather than from `u`.
        return auth.currentUser?.isEmailVerified == true
    }

    suspend fun signIn(email: String, password: String) {
        auth.signInWithEmailAndPassword(email.trim(), password).await()
    }

    /**
     * Signs out the main auth instance only. The staff-creator secondary app is unaffected.
     */
    fun signOut() = auth.signOut()

    suspend fun sendPasswordReset(email: String) {
        auth.sendPasswordResetEmail(email.trim()).await()
    }

    /** Creates a staff account without signing the admin out (secondary app). */
    suspend fun createStaff(name: String, email: String, password: String, role: String) {
        // A named secondary FirebaseApp has its own auth state, so creating a user on it does not
        // replace the admin signed in on the main app.
        val appName = "staff-creator"
        val main = FirebaseApp.getInstance()
        // The secondary app is reused if it already exists, because initializing a second app with
        // the same name would throw.
        val app = FirebaseApp.getApps(main.applicationContext).firstOrNull { it.name == appName }
            ?: FirebaseApp.initializeApp(main.applicationContext, main.options, appName)
        val secondary = FirebaseAuth.getInstance(app)
        val cred = secondary.createUserWithEmailAndPassword(email.trim(), password).await()
        val uid = cred.user!!.uid
        // The new user is signed out of the secondary instance. The profile below is written
        // through the main `users` handle, so it is made as the admin.
        secondary.signOut()
        users.document(uid)
            .set(UserProfile(uid, name.trim(), email.trim(), role, true).toMap()).await()
    }

    /**
     * `update` fails if the profile document does not exist. The failure is reported through
     * `errors`.
     */
    fun updateUser(uid: String, fields: Map<String, Any?>) {
        users.document(uid).update(fields).report("Update user")
    }

    /** Deletes the user's profile document. */
    fun deleteUserProfile(uid: String) {
        // Only the Firestore profile is removed. The auth login itself is not deleted here.
        users.document(uid).delete().report("Delete login")
    }

    /** Writes a fresh customer profile for the signed-in user. */
    suspend fun recreateCustomerProfile(name: String, phone: String) {
        // Returns without writing when no one is signed in. `set` without merge replaces any
        // existing profile for that uid.
        val u = auth.currentUser ?: return
        users.document(u.uid).set(mapOf(
            "name" to name.trim(), "phone" to phone.trim(),
            "email" to (u.email ?: "").lowercase(), "role" to Roles.CUSTOMER,
            "active" to true, "createdAt" to System.currentTimeMillis()
        )).await()
    }

    // ---- config ----

    fun saveStages(list: List<Stage>) {
        // Replaces the whole stages document with the list produced by `stagesDoc`.
        settings.document("stages").set(stagesDoc(list)).report("Save statuses")
    }

    fun saveBusiness(info: BusinessInfo) {
        // Replaces the whole business document, with no merge.
        settings.document("business").set(info.toMap()).report("Save business details")
    }

    // ---- customers ----

    fun saveCustomer(c: Customer): String {
        // A blank id gets a newly generated document id, which is returned so the caller can refer
        // to the new customer.
        val ref = if (c.id.isBlank()) customers.document() else customers.document(c.id)
        // Merge keeps fields already stored that are not in `toMap()`.
        ref.set(c.toMap(), SetOptions.merge())
            .report("Save customer")
        return ref.id
    }

    /**
     * Tickets that refer to this customer are left unchanged.
     */
    fun deleteCustomer(id: String) {
        customers.document(id).delete().report("Delete customer")
    }

    // ---- orders ----

    /** Next sequential ticket number, or a timestamp-based one when the counter can't be read. */
    private suspend fun nextOrderNo(): String {
        // The same counter document that `createOwner` seeds with next = 1.
        val ref = db.collection("counters").document("orders")
        var n: Long? = null
        try {
            // Bounded: on timeout we fall back to a timestamp number.
            n = withTimeoutOrNull(6_000) {
                // The transaction reads `next` (1 if missing), stores next + 1 and returns the
                // value read. With next = 42 this returns 42, stores 43, and the ticket becomes
                // "TKT-0042".
                db.runTransaction { t -> val c = t.get(ref).getLong("next") ?: 1L; t.set(ref, mapOf("next" to c + 1)); c }.await()
            }
        } catch (e: Exception) {
            Log.w(TAG, "ticket counter", e)
        }
        // Pads to at least four digits, so 7 becomes "TKT-0007" while 12345 stays "TKT-12345". On
        // timeout or error a minute-resolution timestamp is used, so two fallbacks in the same
        // minute get the same number.
        return n?.let { "TKT-${it.toString().padStart(4, '0')}" }
            ?: "TKT-T" + SimpleDateFormat("yyMMddHHmm", Locale.US).format(Date())
    }

    /**
     * Suspends only while a number is drawn. The returned id is known before any write completes,
     * because the writes are not awaited.
     */
    suspend fun createTicket(
        order: Order, firstStage: Stage, notes: String, me: UserProfile, isLastStage: Boolean = false
    ): String {
        val ref = orders.document()
        val now = System.currentTimeMillis()
        // A number already set on the order is kept. Only a blank number draws from the counter.
        val no = order.orderNo.ifBlank { nextOrderNo() }
        // On duplicate keys the right-hand map wins, so these values override anything
        // `detailsMap` gives for the same keys.
        val data = order.copy(orderNo = no).detailsMap() + mapOf(
            "stageId" to firstStage.id, "stageName" to firstStage.name,
            "createdAt" to now, "updatedAt" to now, "updatedBy" to me.name,
            "createdBy" to "staff",
            "quoteStatus" to "", "quoteNote" to "",
            "lastCustomerMsgAt" to 0L, "lastCustomerMsg" to "", "lastStaffMsgAt" to 0L,
            "completedAt" to if (isLastStage) now else null
        )
        // The ticket, its notes and its history entry are three separate writes that are not
        // awaited, so one can fail while the others succeed.
        ref.set(data).report("Create ticket")
        if (notes.isNotBlank()) {
            // Notes go to the floor-only internal document with the same id, keeping them out of
            // the customer-visible ticket.
            internal.document(ref.id).set(mapOf("notes" to notes), SetOptions.merge())
                .report("Save notes")
        }
        addHistory(ref.id, firstStage, me, "Ticket created")
        return ref.id
    }

    /** A customer files a ticket on their own account and the floor is alerted. */
    suspend fun createCustomerTicket(
        title: String, description: String, phone: String,
        me: UserProfile, firstStage: Stage, notify: NotifyCfg,
        link: AccountLink? = null, storeId: String = "", storeName: String = ""
    ): String {
        // Order numbering suspends before any write, so a slow counter only delays the ticket by
        // up to the 6 s bound.
        val ref = orders.document()
        val now = System.currentTimeMillis()
        // The auth email is preferred and lowercased, so `ordersFlow` email matching finds the
        // ticket.
        val email = (auth.currentUser?.email ?: me.email).lowercase()
        // The Order object is built mainly to pass to `Alerts.newTicket`. The document itself is
        // written from the explicit map below.
        val order = Order(
            id = ref.id, orderNo = nextOrderNo(),
            customerUid = me.uid,
            customerName = me.name, customerPhone = phone.ifBlank { me.phone },
            customerEmail = email,
            title = title, description = description,
            stageId = firstStage.id, stageName = firstStage.name,
            createdAt = now, updatedAt = now, updatedBy = me.name,
            createdBy = "customer",
            lastCustomerMsgAt = now, lastCustomerMsg = "New ticket: ${title.take(150)}",
            accountId = link?.accountId.orEmpty(),
            accountName = link?.accountName.orEmpty(),
            storeId = storeId,
            storeName = storeName,
        )
        // Account fields are written only for a linked customer, so an unlinked ticket never has
        // `accountId` or `storeId` fields at all.
        val linkFields: Map<String, Any?> = if (link == null) emptyMap() else mapOf(
            "accountId" to order.accountId, "accountName" to order.accountName,
            "storeId" to order.storeId, "storeName" to order.storeName,
        )
        ref.set(linkFields + mapOf(
            "orderNo" to order.orderNo, "title" to title, "description" to description,
            "customerUid" to me.uid, "customerId" to "",
            "customerName" to me.name, "customerPhone" to order.customerPhone,
            "customerEmail" to email,
            "customerAddress" to "",
            "stageId" to firstStage.id, "stageName" to firstStage.name,
            "createdAt" to now, "updatedAt" to now, "updatedBy" to me.name,
            "createdBy" to "customer",
            "lastCustomerMsgAt" to now, "lastCustomerMsg" to order.lastCustomerMsg,
            "lastStaffMsgAt" to 0L, "quoteStatus" to "",
        )).report("Send ticket")
        // The profile phone is updated only when a different, non-blank phone was entered.
        if (phone.isNotBlank() && phone != me.phone)
            users.document(me.uid).update("phone", phone).report("Save phone")
        // The alert is started whether or not the ticket write succeeds, since that write is not
        // awaited.
        Alerts.newTicket(notify, order)
        return ref.id
    }

    /** Saves the findings and resolution on the ticket. */
    fun saveReport(orderId: String, findings: String, resolution: String, me: UserProfile) {
        // Each field is capped at 3000 characters.
        orders.document(orderId).update(mapOf(
            "findings" to findings.take(3000), "resolution" to resolution.take(3000),
            "updatedAt" to System.currentTimeMillis(), "updatedBy" to me.name
        )).report("Save report")
    }

    /** Writes the ticket's detail fields. */
    fun updateTicketDetails(order: Order, me: UserProfile) {
        // `detailsMap` sets only the detail fields, so stage, quote and message fields on the
        // ticket are untouched.
        orders.document(order.id).update(order.detailsMap() + mapOf(
            "updatedAt" to System.currentTimeMillis(), "updatedBy" to me.name
        )).report("Save ticket")
    }

    /**
     * Moving to a stage that is not the last clears `completedAt` to null, so reopening a finished
     * ticket also removes its completion time.
     */
    fun moveStage(orderId: String, stage: Stage, note: String, me: UserProfile, isLastStage: Boolean = false) {
        val now = System.currentTimeMillis()
        orders.document(orderId).update(
            mapOf("stageId" to stage.id, "stageName" to stage.name,
                  "updatedAt" to now, "updatedBy" to me.name, 
                  "completedAt" to if (isLastStage) now else null)
        ).report("Change status")
        // The history entry is a separate write and is added even if the status update fails.
        addHistory(orderId, stage, me, note)
    }

    /**
     * Each call makes a new document with a generated id. `historyFlow` sorts these by `at`,
     * newest first.
     */
    private fun addHistory(orderId: String, stage: Stage, me: UserProfile, note: String) {
        orders.document(orderId).collection("history").document().set(
            mapOf("stageId" to stage.id, "stageName" to stage.name,
                  "byName" to me.name, "at" to System.currentTimeMillis(), "note" to note)
        ).report("Save status history")
    }

    /**
     * Merge keeps the timer and time-total fields on the same internal document.
     */
    fun updateNotes(orderId: String, notes: String) {
        internal.document(orderId).set(mapOf("notes" to notes), SetOptions.merge())
            .report("Save notes")
    }

    // ---- deletion ----

    /** Deletes a ticket in the app scope, so it finishes even if the screen closes. */
    fun deleteOrder(orderId: String): Job = appScope.launch {
        // Runs the deletes one at a time in appScope. The first failure stops the rest and is
        // reported, so a partly deleted ticket keeps its main document.
        val ref = orders.document(orderId)
        try {
            // Child rows first, the ticket itself last.
            for (sub in listOf("photos", "time", "queries", "messages", "history")) {
                for (d in ref.collection(sub).get().await().documents) d.reference.delete().await()
            }
            pricing.document(orderId).delete().await()
            quotes.document(orderId).delete().await()
            internal.document(orderId).delete().await()
            // The ticket document is deleted last, so if anything earlier fails the ticket is
            // still listed and the delete can be run again.
            ref.delete().await()
        } catch (e: Exception) {
            Log.w(TAG, "delete ticket", e)
            errors.tryEmit("Delete ticket failed: ${e.message}")
        }
    }

    // ---- quotes & time ----

    fun savePricing(orderId: String, price: Pricing) {
        // Replaces the working pricing document; the sent quote snapshot is stored separately and
        // is not changed by this.
        pricing.document(orderId).set(price.toMap()).report("Save quote")
    }

    /** Snapshot the quote and notify the customer. */
    fun sendQuote(order: Order, price: Pricing, vatRate: Double, me: UserProfile) {
        // The totals are computed once and used for both the stored snapshot and the customer
        // message, so the two always match.
        val t = computeTotals(price, vatRate)
        savePricing(order.id, price)
        // The snapshot keeps only description, qty and unit from each line, plus the computed
        // totals and VAT rate at send time.
        quotes.document(order.id).set(mapOf(
            "lines" to price.lines.map { l -> mapOf("description" to l.description, "qty" to l.qty, "unit" to l.unit) },
            "subtotal" to t.subtotal, "discount" to t.discount, "vat" to t.vat,
            "vatRate" to vatRate, "total" to t.total,
            "sentAt" to System.currentTimeMillis(), "sentBy" to me.name
        )).report("Send quote")
        // Setting SENT also clears any earlier customer note from an accept or decline.
        orders.document(order.id).update(mapOf("quoteStatus" to "SENT", "quoteNote" to "",
            "updatedAt" to System.currentTimeMillis(), "updatedBy" to me.name)
        ).report("Send quote")
        // The notice goes through the same path as a staff message, so it also updates
        // `lastStaffMsgAt`.
        sendToCustomer(order.id,
            "We've sent you a quote for ${money(t.total)}. Open \"Quote\" on this ticket to accept or decline it.", me)
    }

    /** Customer answers a quote. */
    fun answerQuote(order: Order, accept: Boolean, note: String, me: UserProfile, notify: NotifyCfg) {
        val now = System.currentTimeMillis()
        // The `+` binds inside the else branch, so the note is added only to the decline text; an
        // acceptance always reads "Quote ACCEPTED".
        val msg = if (accept) "Quote ACCEPTED" else "Quote declined" + if (note.isNotBlank()) ": $note" else ""
        orders.document(order.id).update(mapOf(
            "quoteStatus" to if (accept) "ACCEPTED" else "DECLINED",
            "quoteNote" to note.take(1000),
            "updatedAt" to now, "updatedBy" to me.name,
            "lastCustomerMsgAt" to now, "lastCustomerMsg" to msg.take(200)
        )).report("Answer quote")
        // The floor is alerted with the full message, while the ticket keeps only its first 200
        // characters.
        Alerts.customerMessage(notify, order, msg)
    }

    fun timeFlow(orderId: String): Flow<List<TimeEntry>> =
        TimeMapFlow(orders.document(orderId).collection("time")
            .orderBy("at", Query.Direction.DESCENDING).flow())

    /** Adds a time entry and bumps the running total. */
    fun addTime(orderId: String, minutes: Long, note: String, me: UserProfile) {
        // Clamps to 1 to 1440 minutes, so 0 becomes 1 and 2000 becomes 1440, and the same clamped
        // value goes into both writes below.
        val m = minutes.coerceIn(1L, 24L * 60)
        orders.document(orderId).collection("time").document().set(
            mapOf("minutes" to m, "note" to note.take(300),
                  "byName" to me.name, "byUid" to me.uid, "at" to System.currentTimeMillis())
        ).report("Save time")
        // `FieldValue.increment` adds to the stored total on the server, so entries added at the
        // same time are not lost. The entry and the total are separate writes, not one atomic
        // update.
        internal.document(orderId).set(
            mapOf("timeMinutes" to FieldValue.increment(m)), SetOptions.merge()
        ).report("Save time")
    }

    fun deleteTime(orderId: String, e: TimeEntry) {
        orders.document(orderId).collection("time").document(e.id).delete()
            .report("Delete time")
        // Subtracts the entry's minutes from the running total. For example, a total of 90 less an
        // entry of 30 gives 60.
        internal.document(orderId).set(
            mapOf("timeMinutes" to FieldValue.increment(-e.minutes)), SetOptions.merge()
        ).report("Delete time")
    }

    // ---- live timer ----

    fun startTimer(orderId: String, me: UserProfile) {
        // Merge keeps notes and time totals. A new start overwrites any timer already running on
        // this ticket.
        internal.document(orderId).set(mapOf(
            "timerStart" to System.currentTimeMillis(),
            "timerUid" to me.uid, "timerBy" to me.name
        ), SetOptions.merge()).report("Start timer")
    }

    /**
     * Zero and empty strings are written, rather than the fields being deleted, so readers see a
     * stopped timer.
     */
    fun clearTimer(orderId: String) {
        internal.document(orderId).set(mapOf(
            "timerStart" to 0L, "timerUid" to "", "timerBy" to ""
        ), SetOptions.merge()).report("Stop timer")
    }

    // ---- queries & messages ----

    fun queriesFlow(orderId: String): Flow<List<QueryMsg>> =
        QueriesFlowMap(orders.document(orderId).collection("queries")
            .orderBy("at", Query.Direction.ASCENDING).flow())

    /** Internal staff thread. */
    fun addInternalNote(orderId: String, text: String, me: UserProfile) {
        // The same timestamp goes into the note and its mirror, so the two stay equal.
        val at = System.currentTimeMillis()
        orders.document(orderId).collection("queries").document().set(
            mapOf("byName" to me.name, "byUid" to me.uid, "text" to text.take(2000), "at" to at)
        ).report("Save internal note")
        // Mirror the latest note onto the ticket's internal doc.
        internal.document(orderId).set(mapOf(
            "lastQueryAt" to at, "lastQueryUid" to me.uid,
            "lastQueryBy" to me.name, "lastQueryText" to text.take(150)
        ), SetOptions.merge()).report("Save internal note")
    }

    fun chatFlow(orderId: String): Flow<List<ChatMsg>> =
        ChatFlowMapped(orders.document(orderId).collection("messages")
            .orderBy("at", Query.Direction.ASCENDING).flow())

    /** Message to the customer: current ticket thread. */
    fun sendToCustomer(orderId: String, text: String, me: UserProfile) {
        // The message and the `lastStaffMsgAt` bump are separate writes, so one can succeed
        // without the other.
        val now = System.currentTimeMillis()
        orders.document(orderId).collection("messages").document().set(
            mapOf("from" to "staff", "byName" to me.name, "byUid" to me.uid,
                  "text" to text.take(2000), "at" to now)
        ).report("Send message")
        orders.document(orderId).update("lastStaffMsgAt", now)
            .report("Send message")
    }

    /** Marks the customer's last message as answered. */
    fun markReplied(order: Order) {
        // At least 1 ms after the customer's last message.
        val now = maxOf(System.currentTimeMillis(), order.lastCustomerMsgAt + 1)
        // The max keeps `lastStaffMsgAt` strictly later than `lastCustomerMsgAt` even if the
        // device clock is behind. With a customer message at 1000 and a clock reading 900, this
        // stores 1001.
        orders.document(order.id).update("lastStaffMsgAt", now)
            .report("Mark replied")
    }

    /** Customer message on their own ticket; notifies the floor. */
    fun sendFromCustomer(order: Order, text: String, me: UserProfile, notify: NotifyCfg) {
        // Mirrors `sendToCustomer` but writes `lastCustomerMsgAt` and a 200-character preview to
        // the ticket, then alerts the floor.
        val now = System.currentTimeMillis()
        orders.document(order.id).collection("messages").document().set(
            mapOf("from" to "customer", "byName" to me.name, "byUid" to me.uid,
                  "text" to text.take(2000), "at" to now)
        ).report("Send message")
        orders.document(order.id).update(mapOf(
            "lastCustomerMsgAt" to now,
            "lastCustomerMsg" to text.take(200)
        )).report("Send message")
        Alerts.customerMessage(notify, order, text)
    }

    /**
     * The JPEG bytes are stored inline in the photo document as a Blob. A Firestore document is
     * capped at about 1 MiB, so the image and the other fields must fit within that.
     */
    fun addPhoto(orderId: String, jpeg: ByteArray, kind: String, caption: String, me: UserProfile) {
        orders.document(orderId).collection("photos").document().set(mapOf(
            "kind" to kind, "caption" to caption, "data" to Blob.fromBytes(jpeg),
            "byName" to me.name, "createdAt" to System.currentTimeMillis()
        )).report("Save photo")
    }

    /**
     * Only the photo document is removed; no other ticket field refers to it.
     */
    fun deletePhoto(orderId: String, photoId: String) {
        orders.document(orderId).collection("photos").document(photoId).delete()
            .report("Delete photo")
    }
}
