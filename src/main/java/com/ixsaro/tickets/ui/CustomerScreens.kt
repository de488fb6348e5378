/*
 * Shows a business account its own tickets and lets it raise and follow them up. CustomerApp
 * collects the stage, business, notification-config, account-link and order streams from Repo and
 * routes between three destinations: the home list, the new-ticket form and one ticket's detail by
 * id. A counter that is bumped once the email is verified sits in the remember keys, so the link
 * and order flows are rebuilt; the link in turn keys the order flow. A separate effect compares
 * successive order emissions and posts local notifications for newer staff messages and newly
 * pending quotes. Messages emitted on Repo.errors appear in one snackbar shared by all
 * destinations.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.ixsaro.tickets.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ixsaro.tickets.data.AccountLink
import com.ixsaro.tickets.data.BusinessInfo
import com.ixsaro.tickets.data.DEFAULT_STAGES
import com.ixsaro.tickets.data.NotifyCfg
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.Seen
import com.ixsaro.tickets.data.Stage
import com.ixsaro.tickets.data.UserProfile
import com.ixsaro.tickets.data.customerHasNew
import kotlinx.coroutines.launch

/* Screens a business account logs into: its own orders, creating and
   chasing tickets. */

@Composable
fun CustomerApp(me: UserProfile) {
    // Each flow is built once and held by remember; collectAsState supplies the given default
    // until the first emission, so screens first render with DEFAULT_STAGES and empty BusinessInfo
    // and NotifyCfg.
    val stages = remember { Repo.stagesFlow() }.collectAsState(DEFAULT_STAGES)
    val business = remember { Repo.businessFlow() }.collectAsState(BusinessInfo())
    val notify = remember { Repo.notifyFlow() }.collectAsState(NotifyCfg())
    // Bumped once the email is verified, so the link/order streams re-open.
    val verifiedTick = remember { mutableIntStateOf(0) }
    // Which store(s) this login manages; fetched again whenever the tick changes.
    val link = remember(me.uid, verifiedTick.intValue) { Repo.linkFlow() }
        .collectAsState(initial = null)
    // A new order flow is built whenever the uid, the verification tick or the link changes, so
    // the list follows the link once it arrives instead of staying on the null-link query.
    val orders = remember(me.uid, verifiedTick.intValue, link.value) { Repo.ordersFlow(me, link.value) }
        .collectAsState(emptyList())
    // Given the same tick and link as the displayed stream, so its own collection restarts at the
    // same moments.
    CustomerNotifications(me, verifiedTick.intValue, link.value)
    val snack = remember { SnackbarHostState() }
    // Runs for as long as CustomerApp is composed; showSnackbar suspends the collector until the
    // current message is dismissed or times out, so messages appear one after another.
    LaunchedEffect(Unit) { Repo.errors.collect { snack.showSnackbar(it) } }
    val nav = rememberNavController()
    // The Box lets the snackbar overlay whichever destination is showing, lifted 80 dp above the
    // bottom edge.
    Box(Modifier.fillMaxSize()) {
    NavHost(nav, "home") {
        // The State holders themselves are passed, not their values, so each destination reads
        // current values when it recomposes; the built entry is then invoked with the
        // animated-content scope and the back-stack entry.
        composable("home") { HomeEntry(me, orders, stages, business, link, verifiedTick, nav)(this, it) }
        composable("new") { NewTicketEntry(me, stages, notify, link, nav)(this, it) }
        // The {id} path segment carries the order id for the detail screen.
        composable("ticket/{id}") { TicketEntry(me, orders, stages, business, notify, nav)(this, it) }
    }
        SnackbarHost(snack, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
    }
}

/* Notifications about this account's tickets, driven by the orders stream.
   The first emission only records the current state. */
@Composable
private fun CustomerNotifications(me: UserProfile, tick: Int, link: AccountLink?) {
    // The application context outlives the activity, and this effect keeps collecting across
    // recompositions.
    val ctx = LocalContext.current.applicationContext
    // A change of uid, tick or link restarts the effect with a fresh map and first flag, so the
    // first emission after any restart never notifies.
    LaunchedEffect(me.uid, tick, link) {
        // Maps order id to the previous emission's (last staff message time, pending-quote flag).
        val lastSeen = HashMap<String, Pair<Long, Boolean>>()
        var first = true
        Repo.ordersFlow(me, link).collect { list ->
            list.forEach { o ->
                val prev = lastSeen[o.id]
                val msgTs = o.lastStaffMsgAt
                // Only orders already seen in an earlier emission can notify; a ticket that first
                // appears later is just recorded. Example: lastStaffMsgAt goes from 100 to 150 and
                // one message notification fires; staying at 150 fires nothing.
                if (!first && prev != null) {
                    if (msgTs > prev.first) {
                        Notif.showMessage(ctx, o, text = "Follow-up message from the shop", isStaff = false)
                    }
                    // Fires only on the false-to-true change of hasPendingQuote, so a quote that
                    // stays pending is announced once.
                    if (o.hasPendingQuote && !prev.second) {
                        Notif.showQuote(ctx, o, "The shop sent a quote for your ticket", isStaff = false)
                    }
                }
                // Recorded after the checks so the comparison uses the previous emission; entries
                // for orders that drop out of the list stay in the map.
                lastSeen[o.id] = Pair(msgTs, o.hasPendingQuote)
            }
            // Cleared only after the whole first list is recorded, so none of its orders trigger
            // notifications.
            first = false
        }
    }
}

/**
 * Done means sitting on the last stage in list order. If a stage is later added after it, orders
 * on the old last stage count as open again.
 */
private fun isDone(o: Order, stages: List<Stage>) = o.stageId == stages.lastOrNull()?.id

/** " (Store Name)" to tag a ticket with its store, or "" if none. A ticket
 *  with an empty storeId is head-office. */
internal fun storeSuffix(o: Order): String =
    if (o.storeName.isNotBlank()) " (${o.storeName})" else ""

/**
 * Home list: an optional email-verification banner, an optional store filter, then the account's
 * tickets as cards with a floating button for a new one.
 */
@Composable
internal fun CustomerHome(
    me: UserProfile, orders: List<Order>, stages: List<Stage>, business: BusinessInfo,
    link: AccountLink?, onVerified: () -> Unit, open: (String) -> Unit, newTicket: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val verified = remember { mutableStateOf(Repo.auth.currentUser?.isEmailVerified == true) }
    // Store-manager view of all the stores' tickets can be narrowed to one store.
    // "" = all, "-" = head office only, else a store id.
    val storeFilter = remember(link) { mutableStateOf("") }
    // storeFilter is remembered with link as key, so a new link resets it to "" (all). Example:
    // filter "-" keeps orders with a blank storeId; filter "s1" keeps storeId == "s1". Accounts
    // without the picker keep "".
    val shown = orders.filter { o ->
        storeFilter.value.isBlank() || when (storeFilter.value) {
            "-" -> o.storeId.isBlank()
            else -> o.storeId == storeFilter.value
        }
    }
    // Open tickets first, then done ones; newest first within each.
    val mine = shown.sortedWith(compareBy<Order> { isDone(it, stages) }.thenByDescending { it.createdAt })
    // True only for a link that does not pick a store; it decides whether each card names its
    // shop.
    val singleStore = link != null && !link.picksStore
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(business.name.ifBlank { "My tickets" }, fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = {
                        scope.launch { Repo.sendPasswordReset(me.email); ctx.toast("Reset link sent – check your email inbox.") }
                    }) {
                        Icon(Icons.Outlined.LockReset, "Change password",
                            modifier = Modifier.size(22.dp))
                    }
                    IconButton(onClick = { Repo.signOut() }) {
                        Icon(Icons.AutoMirrored.Outlined.Logout, "Sign out",
                            modifier = Modifier.size(22.dp))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = newTicket, icon = { Icon(Icons.Outlined.Add, null) }, text = { Text("New ticket") },
            )
        },
    ) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Email-verification banner, shown until the address is verified.
            if (verified.value == false) {
                // Banner item, composed only while verified is false.
                item {
                    // Lives only as long as this item stays composed, so "Sent!" reverts if the
                    // banner leaves and returns.
                    var sent by remember { mutableStateOf(false) }
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(
                                "Verify your email to see your tickets and raise new ones. " +
                                    "We've sent a link to ${me.email} — open it, then tap " +
                                    "\"I've verified\".",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.height(6.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                TextButton(onClick = {
                                    scope.launch {
                                        // On success the banner disappears because verified
                                        // becomes true, and onVerified lets the parent reopen the
                                        // link and order streams.
                                        val v = Repo.refreshVerified()
                                        verified.value = v
                                        if (v) onVerified()
                                        else Repo.errors.emit("Still not verified - open the email link, then try again.")
                                    }
                                }) { Text("I've verified") }
                                // After resendVerification returns, the label switches to "Sent!"
                                // and a toast confirms it.
                                TextButton(onClick = {
                                    scope.launch {
                                        Repo.resendVerification(); sent = true
                                        if (sent) ctx.toast("Verification email sent")
                                    }
                                }) { Text(if (sent) "Sent!" else "Resend") }
                            }
                        }
                    }
                }
            }
            // Accounts that pick a store can narrow the list to one.
            if (link != null && link.picksStore) {
                item {
                    // "" means all stores, "-" head office only, listed only for head accounts.
                    // Example: stores a and b with isHead gives "", "a", "b", "-".
                    val opts = listOf("") + link.stores.map { it.id } + (if (link.isHead) listOf("-") else emptyList())
                    // Labels an option; a store id missing from link.stores falls back to the raw
                    // id.
                    val name: (String) -> String = { sid ->
                        when (sid) {
                            "" -> "All stores"
                            "-" -> "Head office"
                            else -> link.stores.find { it.id == sid }?.label ?: sid
                        }
                    }
                    // The current filter's label is shown as the picker's text; choosing an option
                    // replaces storeFilter.
                    Picker(name(storeFilter.value), opts, name, { storeFilter.value = it })
                }
            }
            // Tests the unfiltered list, which is also the emptyList default before the stream's
            // first emission.
            if (orders.isEmpty()) item { Text("Loading your tickets…", Modifier.padding(8.dp)) }
            // Keys on order id so each card keeps its identity when sorting or filtering moves it.
            items(mine, key = { it.id }) { o ->
                val stage = stages.find { it.id == o.stageId }
                // Highlights tickets with news for the customer, but never once they reach the
                // last stage.
                val fromUs = customerHasNew(o) && !isDone(o, stages)
                Card(
                    Modifier.fillMaxWidth().clickable { open(o.id) },
                    colors = CardDefaults.cardColors(
                        containerColor = if (fromUs) MaterialTheme.colorScheme.secondaryContainer
                        else MaterialTheme.colorScheme.surfaceContainerLow),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(o.title, fontWeight = FontWeight.SemiBold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            // No chip when the order's stageId matches no known stage.
                            if (stage != null) {
                                Spacer(Modifier.width(8.dp))
                                StatusChip(stage)
                            }
                        }
                        // Single-store account: name the shop on each ticket.
                        if (singleStore && o.storeName.isNotBlank())
                            // The shop name is shown only to single-store accounts, and only if
                            // the order carries one.
                            Text(o.storeName, style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onTertiaryContainer,
                                fontWeight = FontWeight.Medium)
                        Text(o.description, style = MaterialTheme.typography.bodySmall, maxLines = 2,
                            overflow = TextOverflow.Ellipsis)
                        // Ticket number, plus a blob when there's unread news.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The ticket number is shown on the left; the blob is pushed to the
                            // right end by the weighted spacer.
                            Text("#${o.orderNo}",
                                style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.weight(1f))
                            if (fromUs) StatusBlob()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Form for a new ticket: subject, details, optional phone and, for store-picking accounts, a
 * required store choice; the Button's handler is built by NewTicketSubmit from these states.
 */
@Composable
internal fun NewTicketScreen(
    me: UserProfile, stages: List<Stage>, notify: NotifyCfg, link: AccountLink?,
    back: () -> Unit, created: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Single-store accounts are pinned to their shop; store-manager accounts pick.
    val storeId = remember { mutableStateOf<String?>(if (link == null || link.picksStore) null else link.stores.firstOrNull()?.id) }
    // storeId starts null for no link or a picking account, else the first store's id (null if the
    // list is empty); its remember has no key, so that start value is fixed at first composition.
    val needsStore = link?.picksStore == true // show a required picker for multi-store accounts
    val subject = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    // Prefilled from the profile; an edit here does not change the profile value.
    val phone = remember { mutableStateOf(me.phone) }
    val submitting = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = { TopAppBar(title = { Text("New ticket") },
            navigationIcon = { IconButton(onClick = back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back",
                modifier = Modifier.size(22.dp)) } }) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(subject.value, { subject.value = it }, label = { Text("What do you need doing?") },
                placeholder = { Text("e.g. Fix my laptop, Pay my invoice, A question about…") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(details.value, { details.value = it }, label = { Text("Details") },
                placeholder = { Text("Enough detail for us to action it") },
                minLines = 5, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(phone.value, { phone.value = it }, label = { Text("Your mobile (optional)") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone),
                singleLine = true, modifier = Modifier.fillMaxWidth())
            // Account + chosen store, so the ticket carries the branch.
            if (link != null) if (needsStore) {
                // null means nothing chosen yet and shows the required prompt; "" means head
                // office; an id missing from the list also falls back to the prompt.
                val selected = storeId.value
                val label = when {
                    selected == null -> "Which store? *"
                    selected == "" -> "Head office / not store-specific"
                    else -> link.stores.find { it.id == selected }?.label ?: "Which store? *"
                }
                // Here "" is the head-office option, unlike the home filter where "" means all.
                // Example: store a with isHead gives "a", "".
                val opts = link.stores.map { it.id } + (if (link.isHead) listOf("") else emptyList())
                Picker(label, opts,
                    { sid -> if (sid == "") "Head office / not store-specific" else link.stores.find { it.id == sid }?.label ?: sid },
                    { storeId.value = it })
            } else if (link.stores.isNotEmpty()) {
                // A non-picking link shows its first store read-only, as the ticket's branch.
                Text("For: ${link.accountName} – ${link.stores.first().label}", fontWeight = FontWeight.SemiBold)
            }
            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Needs non-blank subject and details, no submission in flight, and a store choice
            // when the picker is shown; "" (head office) counts as chosen.
            val canSubmit = !submitting.value && subject.value.isNotBlank() && details.value.isNotBlank() &&
                (!needsStore || storeId.value != null)
            // NewTicketSubmit receives the form states plus stages, link, profile and notify
            // config and yields the click handler.
            Button(
                onClick = NewTicketSubmit(scope, submitting, err, stages, link, me, notify, created,
                    storeId, subject, details, phone),
                modifier = Modifier.fillMaxWidth(), enabled = canSubmit,
            ) { Text(if (submitting.value) "Submitting…" else "Submit ticket") }
            // Fixed note under the button saying how the shop will be told and will reply.
            Text("We get a notification straight away and will reply in the ticket or on WhatsApp.",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * One ticket's detail: header with progress, the quote card when one exists, the chat with a send
 * bar, and accept or decline dialogs for the quote.
 */
@Composable
internal fun CustomerTicketScreen(
    id: String, me: UserProfile, orders: List<Order>, stages: List<Stage>,
    business: BusinessInfo, notify: NotifyCfg, back: () -> Unit,
) {
    val ctx = LocalContext.current
    // Looked up in the shared orders list; null until that list holds this id, which shows the
    // spinner.
    val order = orders.find { it.id == id }
    // Chat and quote flows are keyed on id, so opening another ticket builds new ones.
    val msgs by remember(id) { Repo.chatFlow(id) }.collectAsState(emptyList())
    val quote by remember(id) { Repo.quoteFlow(id) }.collectAsState(null)
    val listState = rememberLazyListState()
    val accepting = remember { mutableStateOf(false) }
    val declining = remember { mutableStateOf(false) }
    // Reruns on a new id, a new message count or a newer staff message time, so both opening the
    // ticket and news arriving while it is open mark it.
    LaunchedEffect(id, msgs.size, order?.lastStaffMsgAt) { Seen.mark(id) }
    LaunchedEffect(msgs.size) {
        // Index counts the header and quote items too. Example: header, quote and 3 messages give
        // 5 items, so index 4; coerceAtLeast(1) keeps the index from going negative.
        if (msgs.isNotEmpty()) listState.animateScrollToItem(listState.layoutInfo.totalItemsCount.coerceAtLeast(1) - 1)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(order?.title ?: "Ticket", maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back",
                    modifier = Modifier.size(22.dp)) } },
                actions = {
                    val wa = waLink(business.whatsapp,
                        "Hi, following up on ticket #${order?.orderNo ?: ""} - ${order?.title ?: ""}")
                    if (wa != null) IconButton(onClick = { ctx.openUrl(wa) }) {
                        // The chat action appears only when waLink returns a link; the prefilled
                        // text uses empty strings while order is null.
                        Icon(Icons.Outlined.Chat, "Chat on WhatsApp") }
                },
            )
        },
    ) { pad ->
        if (order == null) Box(Modifier.padding(pad)) { CenterBox { CircularProgressIndicator() } }
        else Column(Modifier.padding(pad).fillMaxSize()) {
            // weight(1f) gives the list all height left above the send bar.
            LazyColumn(
                state = listState, modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
            ) {
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
                        Column(Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("#${order.orderNo}", fontWeight = FontWeight.Bold)
                                Spacer(Modifier.weight(1f))
                            }
                            StatusSteps(order, stages)
                            HorizontalDivider(Modifier.padding(vertical = 4.dp))
                            Text(order.description, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // The shop's quote: its lines and totals, the answer buttons while it waits on the customer's go-ahead.
                quote?.let { q -> item {
                    // QuoteCardBody is given the accepting and declining flags, through which the
                    // dialogs below are opened.
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                        with(QuoteCardBody(q, order, accepting, declining)) { Content() }
                    }
                } }
                // A message not sent by staff counts as the customer's own; no profiles are
                // supplied.
                items(msgs, key = { it.id }) { msg ->
                    MessageBubble(msg, mine = !msg.staff, profiles = emptyMap())
                }
            }
            // Each sent text goes through Repo.sendFromCustomer with the current order, profile
            // and notify config.
            SendBar(hint = "Type your message…") { text ->
                Repo.sendFromCustomer(order, text, me, notify)
            }
        }
    }
    // Dialogs for answering the quote.
    if (accepting.value && order != null) {
        // Falls back to 0.0 if the quote stream no longer holds a quote.
        val total = quote?.total ?: 0.0
        // Confirm answers the quote as accepted with an empty note; dismiss clears accepting.
        ConfirmDialog(
            "Accept quote?",
            "Accept the quote for ${money(total)}? We'll go ahead with the work.",
            "Accept",
            { Repo.answerQuote(order, true, "", me, notify) },
            { accepting.value = false },
        )
    }
    // note is remembered inside this branch, so it is dropped when the dialog closes and starts
    // empty next time.
    if (declining.value && order != null) {
        val note = remember { mutableStateOf("") }
        // Decline sends the typed note, then closes the dialog; Cancel and outside dismissal only
        // close it.
        AlertDialog(onDismissRequest = { declining.value = false },
            confirmButton = {
                TextButton(onClick = { Repo.answerQuote(order, false, note.value, me, notify)
                    declining.value = false }) { Text("Decline") }
            },
            dismissButton = { TextButton(onClick = { declining.value = false }) { Text("Cancel") } },
            title = { Text("Decline the quote") },
            text = {
                OutlinedTextField(note.value, { note.value = it },
                    label = { Text("Why? (helps us fix it)") }, minLines = 2, modifier = Modifier.fillMaxWidth())
            })
    }
}

/** How far along the order line this ticket is. Done = coloured tick,
 *  current = coloured dot, still to come = hollow + greyed. */
@Composable
internal fun StatusSteps(o: Order, stages: List<Stage>) {
    // -1 when the order's stage is not in the list, which leaves every step hollow. Example:
    // stages A, B, C with cur = 1 shows A ticked, B as a bold dot, C hollow.
    val cur = stages.indexOfFirst { it.id == o.stageId }
    Column(Modifier.padding(vertical = 4.dp)) {
        stages.forEachIndexed { i, stage ->
            val done = i < cur
            val here = i == cur
            Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // Reached steps take the stage's own colour; later ones use the outline colour.
                Text(if (done) "✔" else if (here) "●" else "○",
                    modifier = Modifier.width(22.dp),
                    color = if (done || here) Color(stage.color) else MaterialTheme.colorScheme.outline,
                    fontWeight = FontWeight.Bold)
                // Only the current step's name is bold; later ones are greyed.
                Text(stage.name,
                    color = if (done || here) Color.Unspecified else MaterialTheme.colorScheme.outline,
                    fontWeight = if (here) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}
