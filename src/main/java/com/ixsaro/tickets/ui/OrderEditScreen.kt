/*
 * Compose form that books in a new repair ticket or edits an existing one. It copies the order
 * found in data.orders into local state once, then lets the user pick a business account and
 * store, a customer, a promise date, a technician and, for new tickets, a start stage. save()
 * checks the input and builds an Order by copying the existing one or a default. It then calls
 * Repo.createTicket inside a coroutine for a new ticket, or Repo.updateTicketDetails for an edit.
 * Last, it reports through done: the new id after a create, and null after an edit or a cancel.
 */
package com.ixsaro.tickets.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixsaro.tickets.data.Account
import com.ixsaro.tickets.data.Customer
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.StoreInfo
import java.util.Calendar
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * A null orderId means a new ticket. The done callback is the only way out of the screen. It gets
 * the created ticket id after booking in, and null after Cancel or after saving an edit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderEditScreen(orderId: String?, data: AppData, done: (String?) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is remembered per orderId, so the lookup runs against the orders present when the
    // screen first composes. If an edit's order isn't in the list, existing stays null, a
    // not-loaded message is shown and save() refuses to run.
    val existing = remember(orderId) { data.orders.firstOrNull { it.id == orderId } }
    val isNew = orderId == null
    val admin = data.me.isAdmin()

    // Customer book – only loaded for admin; staff get an empty book.
    val book by remember { if (admin) Repo.customersFlow() else flowOf(emptyList<Customer>()) }
        .collectAsState(initial = emptyList())
    // …plus app-registered customers (people who signed up to follow their tickets), so
    // staff can pick them straight from the dropdown instead of typing their details.
    val appCustomers = data.staff.filter { it.isCustomer() && it.active }
    val people = (book + appCustomers
        .filter { u -> book.none { c -> c.email.isNotBlank() && c.email.equals(u.email, ignoreCase = true) } }
        .map { u -> Customer(id = "", name = u.name, phone = u.phone, email = u.email, address = "") })
        .sortedBy { it.name.lowercase() }

    // The form fields are seeded from the existing order only once, since remember has no key.
    // Later changes to data.orders don't overwrite what the user typed.
    var customerId by remember { mutableStateOf(existing?.customerId ?: "") }
    // Business client (which account + store this ticket is for) – optional
    var accountId by remember { mutableStateOf(existing?.accountId ?: "") }
    var storeId by remember { mutableStateOf(existing?.storeId ?: "") }
    var cName by remember { mutableStateOf(existing?.customerName ?: "") }
    var cPhone by remember { mutableStateOf(existing?.customerPhone ?: "") }
    var cEmail by remember { mutableStateOf(existing?.customerEmail ?: "") }
    var cAddress by remember { mutableStateOf(existing?.customerAddress ?: "") }
    var orderNo by remember { mutableStateOf(existing?.orderNo ?: "") }
    var title by remember { mutableStateOf(existing?.title ?: "") }
    var description by remember { mutableStateOf(existing?.description ?: "") }
    var notes by remember { mutableStateOf("") }            // the first note of a new ticket
    var dueDate by remember { mutableStateOf(existing?.dueDate) }
    // Resolves the stored technician uid to a staff user. If no staff uid matches, the picker
    // shows Unassigned and saving writes "" for the technician.
    var assigned by remember { mutableStateOf(data.staff.firstOrNull { it.uid == existing?.assignedTo }) }
    // Defaults to the first stage. It is null only if the stages list was empty at first
    // composition.
    var startStage by remember { mutableStateOf(data.stages.firstOrNull()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Prefill the customer fields from the chosen account – the store's own contact details
    // if set, otherwise the store's manager, otherwise the head office contact.
    fun fillFromAccount(a: Account?, st: StoreInfo?) {
        if (a == null) return
        // The head office contact is the first person at level "HEAD". The store contact is the
        // first "MANAGER" whose storeIds include this store, and it is looked up only when a store
        // is given.
        val head = a.people.firstOrNull { it.level == "HEAD" }
        val person = st?.let { s -> a.people.firstOrNull { it.level == "MANAGER" && s.id in it.storeIds } }
        if (st != null) {
            // A blank store contact name falls back to the account name joined to the store label,
            // such as "Acme – Main St".
            cName = st.contactName.ifBlank { "${a.name} – ${st.label}" }
            // Fallback chain for phone and email: the store's own value, then the manager's, then
            // the head's, then "". For example, a blank store phone, no manager and a head with
            // "555" gives "555".
            cPhone = st.phone.ifBlank { person?.phone ?: head?.phone ?: "" }
            cEmail = st.email.ifBlank { person?.email ?: head?.email ?: "" }
            cAddress = st.address   // the store's address – may be blank
        } else {
            cName = head?.name ?: a.name
            cPhone = head?.phone ?: ""; cEmail = head?.email ?: ""
            cAddress = a.address
        }
        customerId = ""    // store-based customer – not part of the personal book
    }

    // Recomputed on every recomposition from accountId and storeId. An id that no longer matches
    // an account or store gives null, so the ticket is saved as a personal one without account or
    // store.
    val chosenAccount = data.accounts.firstOrNull { it.id == accountId }
    val chosenStore: StoreInfo? = chosenAccount?.stores?.firstOrNull { it.id == storeId }

    // The app login (uid) of the customer with this email, if there is one; an edited
    // order whose email is unchanged keeps its current login.
    fun loginFor(email: String, current: String): String {
        // The email is trimmed and lower-cased first. A blank email gives no login. An active or
        // inactive registered customer with the same email wins.
        val e = email.trim().lowercase()
        if (e.isBlank()) return ""
        data.staff.firstOrNull { it.isCustomer() && it.email.equals(e, ignoreCase = true) }
            ?.uid?.let { return it }
        // With no matching app user, an edited order keeps its current uid only if its stored
        // email equals the new one, ignoring case. Any other email clears the link to "".
        return if (existing != null && existing.customerEmail.equals(e, ignoreCase = true)) current else ""
    }

    fun save() {
        // The checks run in order, and the first failure sets error and returns before busy is
        // set. This means a failed check never leaves the buttons disabled.
        if (!isNew && existing == null) { error = "Ticket not loaded – go back and try again"; return }
        if (cName.isBlank()) { error = "Customer name is required"; return }
        if (title.isBlank()) { error = "Give the ticket a subject, e.g. \"Dell laptop – screen cracked\""; return }
        error = null; busy = true
        val customer = Customer(
            id = customerId, name = cName.trim(), phone = cPhone.trim(),
            email = cEmail.trim().lowercase(), address = cAddress.trim()
        )
        // Customer book:
        //  - an account (business) ticket is not written to the personal book.
        //  - admin saves the customer to the book.
        //  - staff only select from the book (customerId came from it), never add to it.
        val cid = when {
            chosenAccount != null -> ""
            // For an admin, the book entry is saved and the id returned by Repo.saveCustomer
            // becomes the order's customerId. A staff user who picked an app customer keeps
            // customerId "", because those entries have no book id.
            admin -> Repo.saveCustomer(customer)
            else -> customerId
        }
        // The copy keeps every Order field not listed below from the existing order. A new ticket
        // starts from Order() defaults.
        val base = existing ?: Order()
        val order = base.copy(
            orderNo = orderNo.trim(),
            customerId = cid,
            customerUid = loginFor(customer.email, existing?.customerUid ?: ""),
            customerName = customer.name, customerPhone = customer.phone,
            customerEmail = customer.email, customerAddress = customer.address,
            title = title.trim(), description = description.trim(),
            dueDate = dueDate, assignedTo = assigned?.uid ?: "",
            // Technician's name stored on the ticket alongside the uid.
            assignedName = assigned?.name ?: "",
            accountId = chosenAccount?.id ?: "",
            accountName = chosenAccount?.name ?: "",
            storeId = chosenStore?.id ?: "",
            storeName = chosenStore?.label ?: ""
        )
        if (isNew) {
            // Falls back to the first of the current stages when no start stage was set at first
            // composition.
            val stage = startStage ?: data.stages.first()
            scope.launch {
                val id = Repo.createTicket(order, stage, notes.trim(), data.me,
                    stage.id == data.stages.lastOrNull()?.id)
                // busy is cleared and done is called only after createTicket returns the new id.
                // Until then, both save buttons stay disabled.
                busy = false; done(id)
            }
        } else {
            // The edit path runs directly in the click handler, without a coroutine. It then
            // leaves the screen with done(null).
            Repo.updateTicketDetails(order, data.me)
            busy = false; done(null)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isNew) "New ticket" else "Edit ticket") },
                navigationIcon = { TextButton(onClick = { done(null) }) { Text("Cancel") } },
                actions = {
                    TextButton(onClick = ::save, enabled = !busy) {
                        // The top-bar action and the bottom button share save() and the busy flag.
                        // Either one disables both while a create is in flight, which prevents a
                        // second booking.
                        Text(if (busy) "Saving…" else "Save")
                    }
                }
            )
        }
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Shown for an edit whose order wasn't found, matching the check at the top of save().
            if (!isNew && existing == null)
                Text("Ticket not loaded yet – go back and try again.", color = MaterialTheme.colorScheme.error)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            SectionTitle("Customer")
            // business client – pick an account and store, the customer details fill in below
            if (data.accounts.isNotEmpty()) {
                Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null first entry means a personal customer, which clears all five customer
                    // fields. Choosing any account also resets the store and prefills from the
                    // head office contact. Picking an account therefore always overwrites typed
                    // details.
                    Picker(chosenAccount?.let { "🏬 ${it.name}" } ?: "Business client: none",
                        listOf<Account?>(null) + data.accounts,
                        { it?.name ?: "Personal customer (no account)" }) { a ->
                        accountId = a?.id ?: ""; storeId = ""
                        if (a == null) { customerId = ""; cName = ""; cPhone = ""; cEmail = ""; cAddress = "" }
                        else fillFromAccount(a, null)
                    }
                    if (chosenAccount != null) {
                        // Only shown once an account is chosen. Picking a store, or the null head
                        // office entry, refills the customer fields from that choice.
                        Picker(chosenStore?.label ?: "Head office / no store",
                            listOf<StoreInfo?>(null) + chosenAccount.sortedStores,
                            { it?.label ?: "Head office / no store" }) { s ->
                            storeId = s?.id ?: ""; fillFromAccount(chosenAccount, s)
                        }
                    }
                }
            }
            // Hidden for business tickets. The sentinel is compared by identity (===), so a real
            // customer whose name is "+ New customer" is still treated as a normal pick. Choosing
            // the sentinel clears the fields for typing a new customer.
            if (people.isNotEmpty() && chosenAccount == null) {
                val newCustomer = remember { Customer(id = "", name = "+ New customer") }
                Picker(
                    if (cName.isBlank()) "Choose existing customer" else "Customer: $cName",
                    listOf(newCustomer) + people, { it.name }
                ) { c ->
                    if (c === newCustomer) { customerId = ""; cName = ""; cPhone = ""; cEmail = ""; cAddress = "" }
                    else { customerId = c.id; cName = c.name; cPhone = c.phone; cEmail = c.email; cAddress = c.address }
                }
            }
            OutlinedTextField(cName, { cName = it }, label = { Text("Full name *") }, singleLine = true,
                modifier = Modifier.fillMaxWidth())
            Row {
                OutlinedTextField(cPhone, { cPhone = it }, label = { Text("Mobile") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                OutlinedTextField(cEmail, { cEmail = it }, label = { Text("Email") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.weight(1f))
            }
            Text("The email links the ticket to the customer's app login, so they can follow it and chat with you.",
                style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(cAddress, { cAddress = it }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth())

            SectionTitle("Job")
            // The ticket number can be edited only on an existing ticket. A new ticket passes
            // whatever orderNo holds, which is "" since the field is never shown.
            if (!isNew) OutlinedTextField(orderNo, { orderNo = it }, label = { Text("Ticket no. (e.g. 3456)") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(title, { title = it }, label = { Text("Subject *  (e.g. Dell laptop – screen cracked)") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(description, { description = it }, label = { Text("Details – repair requested, device, password…") },
                modifier = Modifier.fillMaxWidth(), minLines = 4)
            // First note – only when booking in a new ticket.
            if (isNew) {
                OutlinedTextField(notes, { notes = it },
                    label = { Text("First note (optional) – e.g. drop-off details, who brought it") },
                    modifier = Modifier.fillMaxWidth(), minLines = 2)
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Opens the dialog at the current promise date, or today if none is set. The
                // picked day is stored as epoch millis at 12:00 local time, after clear() zeroes
                // the other fields. DatePickerDialog's zero-based month feeds straight into
                // Calendar.set.
                OutlinedButton(onClick = {
                    val cal = Calendar.getInstance().apply { dueDate?.let { timeInMillis = it } }
                    DatePickerDialog(ctx, { _, y, m, d ->
                        dueDate = Calendar.getInstance().apply { clear(); set(y, m, d, 12, 0, 0) }.timeInMillis
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
                }) { Text(dueDate?.let { "Promised: " + DateUtil.niceDate(it) } ?: "No promise date set") }
                if (dueDate != null) TextButton(onClick = { dueDate = null }) { Text("Clear") }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Picker(assigned?.let { "Tech: ${it.name}" } ?: "Assign technician…",
                    listOf(null) + data.staff.filter { it.active && it.isFloor() }, { it?.name ?: "Unassigned" }) { assigned = it }
                if (isNew) {
                    // The start stage can be chosen only when booking in. An edit leaves the
                    // order's stage to the copy from the existing order.
                    Picker("Start: ${startStage?.name ?: ""}", data.stages, { it.name }) { startStage = it }
                }
            }

            Spacer(Modifier.height(8.dp))
            // Same handler as the top-bar Save. The label tells booking in apart from saving
            // changes.
            Button(onClick = ::save, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(when { busy -> "Saving…"; isNew -> "Book in ticket"; else -> "Save changes" })
            }
            if (isNew) Text(
                "Spares, hardware and prices go on the ticket's Quote tab after it's created.",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(40.dp))
        }
    }
}
