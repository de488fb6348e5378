/*
 * Picks the top-level screen from a chain of early-returning gates. The gates are: backend
 * configuration, then signed-in user, then whether that user's profile record exists, then whether
 * the account is active, then role (customer or staff). The staff branch collects Repo's shared
 * streams, bundles the latest values into one AppData snapshot and hands it to every navigation
 * destination. A side effect watches the same order and team-message streams for alerts. The auth
 * and profile forms keep their field state locally and call Repo suspend functions from a
 * composition-scoped coroutine, with a busy flag that disables the button and a readable error on
 * failure.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ixsaro.tickets.R
import com.ixsaro.tickets.data.BehindAlert
import com.ixsaro.tickets.data.BusinessInfo
import com.ixsaro.tickets.data.DEFAULT_STAGES
import com.ixsaro.tickets.data.Internal
import com.ixsaro.tickets.data.NotifyCfg
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.Seen
import com.ixsaro.tickets.data.UserProfile
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@Composable
fun BcsApp() {
    val ctx = LocalContext.current
    // Wrapping both init calls in remember runs them once while this composable stays in
    // composition, not on every recomposition.
    remember { Seen.init(ctx); Toasts.init(ctx) }
    // Each gate returns early, so everything below may assume the app is configured, and after the
    // next check that a user is signed in.
    if (!Repo.isConfigured(ctx)) { SetupNeededScreen(); return }

    // Seeding with the current user avoids a one-frame flash of the auth screen for someone
    // already signed in before the flow's first emission.
    val user by remember { Repo.authFlow() }.collectAsState(initial = Repo.auth.currentUser)
    val u = user
    if (u == null) { AuthScreen(); return }
    // Called for every signed-in user before the profile is known, so it runs for customers and
    // staff alike.
    UpdatePrompt()

    // Keyed on uid so a different login builds a fresh profile flow; a null document maps to
    // Missing, and Loading covers the time before the first emission.
    val profileState by remember(u.uid) {
        Repo.userFlow(u.uid).map { it?.let { p -> ProfileState.Ok(p) } ?: ProfileState.Missing }
    }.collectAsState(initial = ProfileState.Loading)

    when (val ps = profileState) {
        is ProfileState.Loading -> CenterBox { CircularProgressIndicator() }
        is ProfileState.Missing -> {
            // a just-created login may not have its profile written yet
            val recent = (System.currentTimeMillis() - (u.metadata?.creationTimestamp ?: 0L)) < 120_000
            // Example: a login created 30 s ago gives 30_000 < 120_000, so a spinner is shown;
            // after two minutes the recreate form appears instead. A null creation timestamp
            // becomes 0, making the difference huge, so it goes straight to the form.
            if (recent) CenterBox { CircularProgressIndicator() } else RecreateProfileScreen()
        }
        is ProfileState.Ok -> {
            val me = ps.p
            // The active check comes before the role split, so a switched-off account is blocked
            // whether it is a customer or staff.
            if (!me.active) MessageScreen("Account switched off", "Please contact Acme Repairs.")
            else if (me.isCustomer()) CustomerApp(me) else StaffApp(me)
        }
    }
}

@Composable
private fun StaffApp(me: UserProfile) {
    // Each initial value is what screens see until that flow first emits, for example
    // DEFAULT_STAGES rather than an empty stage list.
    val stages by remember { Repo.stagesFlow() }.collectAsState(initial = DEFAULT_STAGES)
    val business by remember { Repo.businessFlow() }.collectAsState(initial = BusinessInfo())
    // Flows that depend on who is asking are keyed on uid and role, so a role change rebuilds the
    // query; the shared flows use no key and are built once.
    val orders by remember(me.uid, me.role) { Repo.ordersFlow(me) }.collectAsState(initial = emptyList())
    val staff by remember(me.uid, me.role) { Repo.usersFlow(me) }.collectAsState(initial = emptyList())
    val internal by remember(me.uid, me.role) { Repo.internalFlow(me) }.collectAsState(initial = emptyMap())
    val behind by remember { Repo.behindFlow() }.collectAsState(initial = BehindAlert())
    val notifyCfg by remember { Repo.notifyFlow() }.collectAsState(initial = NotifyCfg())
    val accounts by remember(me.uid, me.role) { Repo.accountsFlow(me) }.collectAsState(initial = emptyList())

    // Called unconditionally so the alert watchers live exactly as long as the staff UI does.
    StaffNotifications(me)

    // Rebuilt on every recomposition, so each destination always receives the newest combination
    // of all collected values.
    val data = AppData(
        me = me, stages = stages, business = business, orders = orders, staff = staff,
        internal = internal, behind = behind, notify = notifyCfg, accounts = accounts,
    )
    val snackbar = remember { SnackbarHostState() }
    // Keyed on Unit so one collector lives for the whole staff session; each error message waits
    // its turn because showSnackbar suspends until dismissed.
    LaunchedEffect(Unit) { Repo.errors.collect { snackbar.showSnackbar(it) } }
    val nav = rememberNavController()
    Box(Modifier.fillMaxSize()) {
        // Routes with {id} receive their back stack entry so the destination can read its
        // argument. The three Content calls return a composable that is then invoked with this
        // destination scope and the entry.
        NavHost(nav, startDestination = "home") {
            composable("home") { HomeScreen(data, nav) }
            composable("order/{id}") { OrderDetail(data, nav, it) }
            composable("edit/{id}") { OrderEdit(data, nav, it) }
            composable("staff") { StaffRoute(data, nav) }
            composable("stages") { StagesRoute(data, nav) }
            composable("behind") { BehindRoute(data, nav) }
            composable("business") { StaffAppBusinessScreenContent(data, nav)(this, it) }
            composable("customers") { StaffAppCustomersScreenContent(data, nav)(this, it) }
            composable("notify") { StaffAppNotifySettingsContent(data, nav)(this, it) }
            composable("accounts") { BusinessClientsRoute(data, nav) }
            composable("account/{id}") { BusinessDetail(data, nav, it) }
        }
        // Drawn after the NavHost inside the Box, so it sits on top of whichever screen is
        // showing, lifted 80 dp off the bottom edge.
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
    }
}

// Watches order and team-message changes while the app runs and raises local notifications
// for new activity. The first emission of each flow only primes the previous snapshot.
@Composable
private fun StaffNotifications(me: UserProfile) {
    val appCtx = LocalContext.current.applicationContext
    LaunchedEffect(me.uid, me.role) {
        // The snapshot map lives inside the effect, so a restart after a uid or role change starts
        // empty and the first emission primes it again.
        val prev = HashMap<String, Order>()
        Repo.ordersFlow(me).collect(StaffNotificationsOrderCollector(prev, appCtx, me))
    }
    // The constant key never changes, so this effect restarts on the same uid and role changes as
    // the one above.
    LaunchedEffect(me.uid, me.role, "internal") {
        // only team messages addressed to the signed-in person and not sent by them
        val prev = HashMap<String, Long>()
        Repo.internalFlow(me).collect(StaffNotificationsInternalCollector(prev, me, appCtx))
    }
}

// " (BizName)" suffix for a ticket reference, empty when the order has no business label.
internal fun bizSuffix(o: Order) = if (o.bizLabel.isBlank()) "" else " (${o.bizLabel})"

/**
 * Fills the available space and centres its single child; used for the loading spinners.
 */
@Composable fun CenterBox(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}

/**
 * Shown when an older login has no profile record. It never navigates itself; BcsApp leaves this
 * screen only once the profile flow emits a document.
 */
@Composable
private fun RecreateProfileScreen() {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start
        ) {
            Text("Set up your account", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Falls back to an empty string when the current user or its email is null.
            Text("Your login (${Repo.auth.currentUser?.email ?: ""}) has no profile. Fill in your details to continue as a customer.")
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(name, { name = it }, label = { Text("Full name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
            error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(16.dp))
            Button(onClick = {
                busy = true; error = null
                scope.launch {
                    // Values are trimmed before saving; busy is cleared in finally so the button
                    // re-enables after both success and failure.
                    try { Repo.recreateCustomerProfile(name.trim(), phone.trim()) }
                    catch (e: Exception) { error = "Could not set up account: ${e.message ?: "try again"}" }
                    finally { busy = false }
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = !busy && name.isNotBlank() && phone.isNotBlank()) { Text(if (busy) "Working…" else "Continue") }
            // Signing out makes BcsApp's auth gate show the auth screen again.
            TextButton(onClick = { Repo.signOut() }) { Text("Use a different account") }
        }
    }
}

@Composable
private fun MessageScreen(title: String, msg: String) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp)); Text(msg, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            Button(onClick = { }) { Text("OK") }
        }
    }
}

/**
 * Static instructions shown only when the configuration check in BcsApp fails; nothing on it
 * changes state.
 */
@Composable
private fun SetupNeededScreen() {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
        ) {
            Image(painterResource(R.drawable.bcs_logo), contentDescription = "Acme Repairs", modifier = Modifier.height(96.dp))
            Spacer(Modifier.height(12.dp))
            Text("Acme Repairs", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp)); Text("One quick setup step", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("App not connected to Firebase. Copy android/app/google-services.json from your Firebase project (Android)")
            Spacer(Modifier.height(16.dp))
            Text("Firebase console → ⚙ Project settings → your Android app → Download google-services.json", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun AuthScreen() {
    val scope = rememberCoroutineScope()
    // Null means the owner check has not answered yet; true switches the form to owner mode as
    // soon as the answer arrives.
    var needsOwner by remember { mutableStateOf<Boolean?>(null) }
    var mode by remember { mutableStateOf(AuthMode.SIGN_IN) }
    LaunchedEffect(Unit) { needsOwner = Repo.needsOwnerSetup(); if (needsOwner == true) mode = AuthMode.OWNER }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // Field rules: SIGN_IN asks for email and password only, OWNER adds a name, and SIGN_UP adds a
    // name and a phone.
    val needName  = mode != AuthMode.SIGN_IN
    val needPhone = mode == AuthMode.SIGN_UP

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start
        ) {
            Image(painterResource(R.drawable.bcs_logo), contentDescription = "Acme Repairs", modifier = Modifier.height(80.dp))
            Spacer(Modifier.height(8.dp))
            Text("Acme Repairs", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(when (mode) {
                AuthMode.OWNER   -> "First time setup – create the owner (admin) account"
                AuthMode.SIGN_UP -> "Create your account to log and follow repair / support tickets"
                AuthMode.SIGN_IN -> "Sign in"
            })
            Spacer(Modifier.height(20.dp))
            if (needName) { OutlinedTextField(name, { name = it }, label = { Text("Full name") }, modifier = Modifier.fillMaxWidth(), singleLine = true); Spacer(Modifier.height(8.dp)) }
            if (needPhone) { OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true); Spacer(Modifier.height(8.dp)) }
            OutlinedTextField(email, { email = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(password, { password = it }, label = { Text("Password") }, modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
            error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
            info?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.primary) }
            Spacer(Modifier.height(16.dp))
            Button(onClick = {
                busy = true; error = null
                scope.launch {
                    try {
                        when (mode) {
                            // Emails are trimmed and lowercased in every mode so the same address
                            // always matches; the password is passed exactly as typed.
                            AuthMode.SIGN_IN -> Repo.signIn(email.trim().lowercase(), password)
                            AuthMode.SIGN_UP -> Repo.signUpCustomer(name.trim(), phone.trim(), email.trim().lowercase(), password)
                            // Owner creation is followed by an explicit sign-in, so the auth flow
                            // in BcsApp then sees the new owner as the current user.
                            AuthMode.OWNER   -> { Repo.createOwner(name.trim(), email.trim().lowercase(), password); Repo.signIn(email.trim().lowercase(), password) }
                        }
                    } catch (e: Exception) { error = friendlyAuthError(e) } finally { busy = false }
                }
            }, modifier = Modifier.fillMaxWidth(),
              enabled = !busy && email.isNotBlank() && password.length >= 6 && (!needName || name.isNotBlank()) && (!needPhone || phone.isNotBlank())
            ) { Text(if (busy) "Working…" else when (mode) { AuthMode.SIGN_IN -> "Sign in"; AuthMode.SIGN_UP -> "Create account"; AuthMode.OWNER -> "Create owner & sign in" }) }

            // Only offered in sign-in mode, and it needs the email typed first; both messages are
            // cleared before sending so only the new outcome shows.
            if (mode == AuthMode.SIGN_IN) TextButton(onClick = {
                if (email.isBlank()) error = "Type your email above first."
                else { error = null; info = null
                    scope.launch { try { Repo.sendPasswordReset(email.trim().lowercase()); info = "Reset link sent – check your email inbox." } catch (e: Exception) { error = friendlyAuthError(e) } } }
            }) { Text("Forgot password?") }
            // Switches between sign-in and sign-up and clears the error; any info message from a
            // reset link stays visible.
            if (mode != AuthMode.OWNER) TextButton(onClick = { mode = if (mode == AuthMode.SIGN_IN) AuthMode.SIGN_UP else AuthMode.SIGN_IN; error = null }) {
                Text(if (mode == AuthMode.SIGN_IN) "New customer? Create a free account" else "Already have an account? Sign in")
            }
            // The owner toggle is only offered while the owner check is unanswered; once it
            // returns false the toggle is hidden, and once it returns true the form is already
            // locked in owner mode.
            if (needsOwner == null && mode != AuthMode.SIGN_UP) TextButton(onClick = { mode = if (mode == AuthMode.OWNER) AuthMode.SIGN_IN else AuthMode.OWNER }) {
                Text(if (mode == AuthMode.OWNER) "Back to sign in" else "First time? Set up owner account")
            }
        }
    }
}

/**
 * Turns an auth exception message into user-facing text by case-insensitive substring checks,
 * first match winning. Example: a message containing "network" gives "No internet connection."; an
 * unmatched message is shown as is, and a blank one becomes "Something went wrong".
 */
private fun friendlyAuthError(e: Exception): String {
    val m = e.message ?: ""
    return when {
        m.contains("already in use", true) -> "That email already has an account – sign in instead (or tap Forgot password)."
        m.contains("badly formatted", true) -> "That email address doesn't look right."
        // Several different wordings of bad credentials all collapse into one message, so the user
        // cannot tell whether the email or the password was wrong.
        m.contains("password is invalid", true) || m.contains("no user record", true)
            || m.contains("credential is incorrect", true) || m.contains("INVALID_LOGIN_CREDENTIALS", true) -> "Wrong email or password."
        m.contains("network", true) -> "No internet connection."
        else -> m.ifBlank { "Something went wrong" }
    }
}
