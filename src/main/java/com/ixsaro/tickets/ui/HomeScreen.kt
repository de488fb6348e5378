@file:OptIn(ExperimentalMaterial3Api::class)

package com.ixsaro.tickets.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ixsaro.tickets.data.BehindAlert
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Seen
import com.ixsaro.tickets.data.Stage
import java.util.TimeZone

/** Staff home: the live ticket list with its filters, a menu to every staff screen, new ticket and sign out. */
@Composable
internal fun HomeScreen(data: AppData, nav: NavHostController) {
    val stageFilter = rememberSaveable { mutableStateOf<String?>(null) }
    val overdueOnly = rememberSaveable { mutableStateOf(false) }
    val replyOnly = rememberSaveable { mutableStateOf(false) }
    val mineOnly = rememberSaveable(init = MineOnlyDefault)
    val accFilter = rememberSaveable(init = AccFilterDefault)
    val storeFilter = rememberSaveable(init = StoreFilterDefault)
    val menu = remember { mutableStateOf(false) }
    val visible = data.orders.filter { o ->
        (stageFilter.value == null || o.stageId == stageFilter.value) && (!replyOnly.value || o.needsReply)
            && (!overdueOnly.value || behindDaysLeft(o, data.stages, data.behind) != null)
            && (!mineOnly.value || o.assignedTo == data.me.uid)
            && (accFilter.value.isBlank() || o.accountId == accFilter.value) && (storeFilter.value.isBlank() || o.storeId == storeFilter.value)
    }.sortedByDescending { it.createdAt }
    val go = { route: String -> menu.value = false; nav.navigate(route) }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Tickets", fontWeight = FontWeight.Bold) }, actions = {
                IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, "Menu") }
                DropdownMenu(menu.value, { menu.value = false }) {
                    // The team and the customer book are the admin's; every other screen is open to all staff.
                    if (data.me.isAdmin()) DropdownMenuItem({ Text("Team") }, { go("staff") })
                    DropdownMenuItem({ Text("Statuses") }, { go("stages") })
                    DropdownMenuItem({ Text("Behind-schedule warning") }, { go("behind") })
                    DropdownMenuItem({ Text("Business details") }, { go("business") })
                    if (data.me.isAdmin()) DropdownMenuItem({ Text("Customers") }, { go("customers") })
                    DropdownMenuItem({ Text("Notifications") }, { go("notify") })
                    DropdownMenuItem({ Text("Business clients") }, { go("accounts") })
                    UpdateRow()
                    DropdownMenuItem({ Text("Sign out") }, SignOutAction)
                }
            })
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { nav.navigate("edit/new") }, icon = { Icon(Icons.Outlined.Add, null) }, text = { Text("New ticket") })
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item { AllFilterChip(stageFilter, overdueOnly, replyOnly)(this) }
                item { FilterChip(mineOnly.value, { mineOnly.value = !mineOnly.value }, label = { Text("Mine only") }) }
                items(data.stages, key = StageId) { s ->
                    FilterChip(stageFilter.value == s.id, { stageFilter.value = if (stageFilter.value == s.id) null else s.id }, label = { Text(s.name) })
                }
                item { OverdueChip(overdueOnly)(this) }
                item { ReplyOnlyChip(replyOnly)(this) }
            }
            // Client filter, then a store of the chosen client; "" means all.
            val acc = data.accounts.firstOrNull { it.id == accFilter.value }
            if (data.accounts.isNotEmpty()) Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Picker(acc?.name ?: "All clients", listOf("") + data.accounts.map { it.id },
                    { id -> data.accounts.firstOrNull { it.id == id }?.name ?: "All clients" }, { accFilter.value = it; storeFilter.value = "" })
                if (acc != null && acc.stores.isNotEmpty()) Picker(acc.stores.firstOrNull { it.id == storeFilter.value }?.label ?: "All stores",
                    listOf("") + acc.stores.map { it.id }, { id -> acc.stores.firstOrNull { it.id == id }?.label ?: "All stores" }, { storeFilter.value = it })
            }
            OrderListContent(visible, data, { id -> Seen.mark(id); nav.navigate("order/$id") })()
        }
    }
}

/** The tickets as cards: number, subject, status, customer, the alert text and the behind-schedule days. */
@Composable
internal fun OrderListView(visible: List<Order>, stages: List<Stage>, open: (String) -> Unit,
                           orderAlert: (Order) -> String?, behindFor: (Order) -> Int?) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (visible.isEmpty()) item { Text("No tickets", Modifier.padding(8.dp)) }
        items(visible, key = { it.id }) { o ->
            val stage = stages.firstOrNull { it.id == o.stageId }
            Card(Modifier.fillMaxWidth().clickable { open(o.id) }) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${o.orderNo} – ${o.title}", fontWeight = FontWeight.SemiBold, maxLines = 1,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        if (stage != null) StatusChip(stage)
                    }
                    Text(o.customerName + bizSuffix(o), style = MaterialTheme.typography.bodySmall)
                    if (o.assignedName.isNotBlank()) Text("Assigned: ${o.assignedName}", style = MaterialTheme.typography.bodySmall)
                    orderAlert(o)?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
                    behindFor(o)?.let { d ->
                        Text(if (d < 0) "Overdue by ${-d} day(s)" else if (d == 0) "Due today" else "Due in $d day(s)",
                            color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Days from today to the ticket's promise date (negative once past) when the behind-schedule warning
 * is on, the ticket has a promise date, has not reached the ready status, and is within the warning's
 * days of that date; otherwise null. These are the tickets the Overdue filter shows.
 */
internal fun behindDaysLeft(o: Order, stages: List<Stage>, behind: BehindAlert): Int? {
    val due = o.dueDate ?: return null
    if (!behind.on || stages.indexOfFirst { it.id == o.stageId } >= behind.readyIndex(stages)) return null
    val day = { t: Long -> Math.floorDiv(t + TimeZone.getDefault().getOffset(t), 86_400_000L) }
    return (day(due) - day(System.currentTimeMillis())).toInt().takeIf { it <= behind.days }
}
