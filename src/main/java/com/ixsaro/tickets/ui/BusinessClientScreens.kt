package com.ixsaro.tickets.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsaro.tickets.data.Account
import com.ixsaro.tickets.data.AccountPerson
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.StoreInfo
import com.ixsaro.tickets.data.emailProblem
import com.ixsaro.tickets.data.links
import kotlinx.coroutines.flow.flowOf

/** Business clients: the company list; + opens a new company. */
@Composable
fun BusinessClientsScreen(data: AppData, back: () -> Unit, open: (String) -> Unit) =
    AdminPage("Business clients", back, fab = {
        FloatingActionButton(onClick = { open("new") }) { Icon(Icons.Outlined.Add, "Add company") }
    }, list = BusinessClientsListContent(data, open))

private fun <T> List<T>.upsert(x: T, same: (T) -> Boolean) = if (any(same)) map { if (same(it)) x else it } else this + x

/** One company: details, stores, people, their logins and tickets. A null id is a new company. */
@Composable
fun BusinessClientScreen(id: String?, data: AppData, back: () -> Unit, openOrder: (String) -> Unit, saved: (String) -> Unit) {
    val previous by remember(id) { id?.let { Repo.accountFlow(it) } ?: flowOf(null) }.collectAsState(initial = null)
    if (id != null && previous == null) { AdminPage("Company", back) { Text("Loading…") }; return }
    val start = previous ?: Account()
    val name = remember(start.id) { mutableStateOf(start.name) }
    val address = remember(start.id) { mutableStateOf(start.address) }
    val notes = remember(start.id) { mutableStateOf(start.notes) }
    val stores = remember(start.id) { mutableStateOf(start.stores) }
    val people = remember(start.id) { mutableStateOf(start.people) }
    val editStore = remember { mutableStateOf<StoreInfo?>(null) }
    val editPerson = remember { mutableStateOf<AccountPerson?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    val draft = start.copy(name = name.value.trim(), stores = stores.value, people = people.value)
    val save = CompanyDialogSave({ a ->
        problem.value = a.emailProblem(data.accounts, data.staff)
        if (problem.value == null) saved(Repo.saveAccount(a, previous, data.orders))
    }, draft, name, address, notes)
    AdminPage(start.name.ifBlank { "New company" }, back, actions = { TextButton(onClick = save) { Text("Save") } }) {
        problem.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        AdminField("Company name", name.value, CompanyNameChange(name))
        AdminField("Address", address.value, CompanyAddressChange(address), 2)
        AdminField("Notes", notes.value, CompanyNotesChange(notes), 2)
        SectionTitle("Stores")
        draft.sortedStores.forEach { s ->
            Text("${s.label}  ${s.email}", Modifier.fillMaxWidth().clickable { editStore.value = s }.padding(vertical = 6.dp))
        }
        TextButton(onClick = { editStore.value = StoreInfo() }) { Text("Add store") }
        SectionTitle("People")
        people.value.forEach { p ->
            Text("${p.name} · ${if (p.level == "HEAD") "head office" else "store manager"}  ${p.email}",
                Modifier.fillMaxWidth().clickable { editPerson.value = p }.padding(vertical = 6.dp))
        }
        TextButton(onClick = { editPerson.value = AccountPerson() }) { Text("Add person") }
        SectionTitle("Logins")
        draft.links().forEach { (e, l) -> Text("$e – ${l.heading}", style = MaterialTheme.typography.bodySmall) }
        if (previous != null) {
            SectionTitle("Tickets")
            data.orders.filter { it.accountId == start.id }.sortedByDescending { it.createdAt }.forEach { o ->
                Text("${o.orderNo} · ${o.title} · ${data.stages.find { it.id == o.stageId }?.name ?: o.stageName}",
                    Modifier.fillMaxWidth().clickable { openOrder(o.id) }.padding(vertical = 6.dp))
            }
            TextButton(onClick = CompanyDeleteRequest(confirmDelete)) { Text("Delete company", color = MaterialTheme.colorScheme.error) }
        }
    }
    editStore.value?.let { s ->
        val town = remember(s) { mutableStateOf(s.town) }
        val sName = remember(s) { mutableStateOf(s.name) }
        val sAddress = remember(s) { mutableStateOf(s.address) }
        val contact = remember(s) { mutableStateOf(s.contactName) }
        val phone = remember(s) { mutableStateOf(s.phone) }
        val email = remember(s) { mutableStateOf(s.email) }
        val managers = remember(s) { people.value.filter { s.id in it.storeIds }.map { it.id }.map(StoreIdentityMapper()).toMutableStateList() }
        AlertDialog(onDismissRequest = { editStore.value = null }, title = { Text("Store") }, text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                AdminField("Town", town.value, StoreTownChange(town))
                AdminField("Store name", sName.value, { sName.value = it })
                AdminField("Address", sAddress.value, { sAddress.value = it })
                AdminField("Contact name", contact.value, { contact.value = it })
                AdminField("Phone", phone.value, { phone.value = it })
                AdminField("Email (store login)", email.value, { email.value = it })
                people.value.filter { it.level != "HEAD" }.forEach { p ->
                    AdminCheck("Manager: ${p.name}", p.id in managers) { if (p.id in managers) managers.remove(p.id) else managers.add(p.id) }
                }
            }
        }, confirmButton = {
            TextButton(onClick = StoreDialogSave({ st, ids ->
                stores.value = stores.value.upsert(st) { it.id == st.id }
                people.value = people.value.map { p ->
                    if (p.level == "HEAD") p else p.copy(storeIds = p.storeIds.filter { it != st.id } + listOfNotNull(st.id.takeIf { p.id in ids }))
                }
                editStore.value = null
            }, s, managers, town, sName, sAddress, contact, phone, email)) { Text("OK") }
        }, dismissButton = {
            TextButton(onClick = { stores.value = stores.value.filter { it.id != s.id }; editStore.value = null }) { Text("Remove") }
        })
    }
    editPerson.value?.let { p ->
        val pName = remember(p) { mutableStateOf(p.name) }
        val email = remember(p) { mutableStateOf(p.email) }
        val phone = remember(p) { mutableStateOf(p.phone) }
        val level = remember(p) { mutableStateOf(p.level) }
        val picked = remember(p) { p.storeIds.toMutableStateList() }
        AlertDialog(onDismissRequest = { editPerson.value = null }, title = { Text("Person") }, text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                AdminField("Name", pName.value, PersonNameChange(pName))
                AdminField("Email (their login)", email.value, PersonEmailChange(email))
                AdminField("Phone", phone.value, PersonPhoneChange(phone))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(level.value == "HEAD", PersonLevelHead(level)); Text("Head office")
                    RadioButton(level.value != "HEAD", PersonLevelManager(level)); Text("Store manager")
                }
                if (level.value != "HEAD") {
                    val all = draft.stores.isNotEmpty() && draft.stores.all { it.id in picked }
                    AdminCheck("All stores", all, PersonStoresToggleAll(all, picked, draft.stores))
                    draft.sortedStores.forEach { s -> AdminCheck(s.label, s.id in picked, PersonStoreToggle(picked, s)) }
                }
            }
        }, confirmButton = {
            TextButton(onClick = PersonDialogSave({ np ->
                people.value = people.value.upsert(np) { it.id == np.id }; editPerson.value = null
            }, p, picked, pName, email, phone, level)) { Text("OK") }
        }, dismissButton = {
            TextButton(onClick = { people.value = people.value.filter { it.id != p.id }; editPerson.value = null }) { Text("Remove") }
        })
    }
    if (confirmDelete.value) ConfirmDialog("Delete ${start.name}?",
        "The company and its logins are removed; its tickets stay.", "Delete",
        { confirmDelete.value = false; previous?.let(Repo::deleteAccount); back() }, { confirmDelete.value = false })
}
