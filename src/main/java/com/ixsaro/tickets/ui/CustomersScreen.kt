package com.ixsaro.tickets.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsaro.tickets.data.Customer
import com.ixsaro.tickets.data.CustomerNameComparator
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.UserProfile

/** Customer book (search, add, edit, delete) and the customer logins. */
@Composable
fun CustomersScreen(data: AppData, back: () -> Unit) {
    val all by remember { Repo.customersFlow() }.collectAsState(initial = emptyList())
    val query = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<Customer?>(null) }
    // A blank action means no login action is waiting for confirmation.
    val loginAction = remember { mutableStateOf(data.me to "") }
    val q = query.value.trim().lowercase()
    val shown = all.sortedWith(CustomerNameComparator())
        .filter { q.isEmpty() || it.name.lowercase().contains(q) || it.phone.contains(q) || it.email.contains(q) }
    AdminPage("Customers", back, fab = {
        FloatingActionButton(onClick = { editing.value = Customer(id = "", name = "") }) { Icon(Icons.Outlined.Add, "Add customer") }
    }, list = { CustomersListBuilder(shown, data, query, editing, q, loginAction)(this) })
    editing.value?.let { c ->
        val name = remember(c) { mutableStateOf(c.name) }
        val phone = remember(c) { mutableStateOf(c.phone) }
        val email = remember(c) { mutableStateOf(c.email) }
        val address = remember(c) { mutableStateOf(c.address) }
        val confirm = remember(c) { mutableStateOf(false) }
        AlertDialog(onDismissRequest = CancelEditAction(editing),
            title = { Text(if (c.id.isBlank()) "New customer" else "Edit customer") },
            text = { Column {
                AdminField("Name", name.value, NameChangeHandler(name))
                AdminField("Phone", phone.value, PhoneChangeHandler(phone))
                AdminField("Email", email.value, EmailChangeHandler(email))
                AdminField("Address", address.value, AddressChangeHandler(address), 2)
            } },
            confirmButton = { TextButton(onClick = SaveCustomerAction(c, name, phone, email, address, editing)) { Text("Save") } },
            dismissButton = { Row {
                if (c.id.isNotBlank()) TextButton(onClick = { confirm.value = true }) { Text("Delete") }
                TextButton(onClick = CancelEditAction(editing)) { Text("Cancel") }
            } })
        if (confirm.value) ConfirmDialog("Delete ${c.name}?", "The customer leaves the book; their tickets stay.", "Delete",
            DeleteCustomerAction(c, editing), { confirm.value = false })
    }
    val (u, act) = loginAction.value
    if (act.isNotBlank()) ConfirmDialog("$act ${u.name}?",
        if (act == "Delete") "Their profile is removed; their tickets stay." else "This changes whether ${u.name} can use the app.",
        act, {
            if (act == "Delete") Repo.deleteUserProfile(u.uid) else Repo.updateUser(u.uid, mapOf("active" to !u.active))
            loginAction.value = data.me to ""
        }, { loginAction.value = data.me to "" })
}

@Composable
internal fun CustomersSearchHeader(query: MutableState<String>) =
    OutlinedTextField(query.value, { query.value = it }, label = { Text("Search name, phone or email") },
        singleLine = true, modifier = Modifier.fillMaxWidth())

internal val customerKey: (Customer) -> Any = { it.id }

/** One book entry; tapping it opens the edit dialog. */
internal fun customerItemContent(
    shown: List<Customer>, data: AppData, editing: MutableState<Customer?>,
): @Composable LazyItemScope.(Customer) -> Unit = { c ->
    Column(Modifier.fillMaxWidth().clickable { editing.value = c }.padding(vertical = 6.dp)) {
        Text(c.name, color = Fg, fontWeight = FontWeight.Bold)
        Text(listOf(c.phone, c.email, c.address).filter { it.isNotBlank() }.joinToString(" · "), color = Muted, fontSize = 12.sp)
        Text("${data.orders.count { it.customerId == c.id }} tickets", color = Muted, fontSize = 12.sp)
    }
    if (c != shown.last()) HorizontalDivider()
}

// Customer ids are document ids, so the prefix keeps login keys apart from them.
internal val loginKey: (UserProfile) -> Any = { "login:" + it.uid }

/** One customer login with switch off/on and delete, each confirmed through loginAction. */
internal fun loginItemContent(
    list: List<UserProfile>, data: AppData, loginAction: MutableState<Pair<UserProfile, String>>,
): @Composable LazyItemScope.(UserProfile) -> Unit = { u ->
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(u.name + if (u.active) "" else " (switched off)", color = Fg, fontWeight = FontWeight.Bold)
            Text((listOf(u.phone, u.email).filter { it.isNotBlank() } + "${data.orders.count { it.customerUid == u.uid }} tickets")
                .joinToString(" · "), color = Muted, fontSize = 12.sp)
        }
        val act = if (u.active) "Switch off" else "Switch on"
        TextButton(onClick = { loginAction.value = u to act }) { Text(act) }
        TextButton(onClick = { loginAction.value = u to "Delete" }) { Text("Delete") }
    }
    if (u != list.last()) HorizontalDivider()
}
