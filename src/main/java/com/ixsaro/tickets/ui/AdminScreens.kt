package com.ixsaro.tickets.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ixsaro.tickets.data.BehindAlert
import com.ixsaro.tickets.data.NotifyCfg
import com.ixsaro.tickets.data.Notifier
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.Roles
import com.ixsaro.tickets.data.STAGE_COLORS
import com.ixsaro.tickets.data.UserNameComparator
import com.ixsaro.tickets.data.UserProfile
import kotlinx.coroutines.launch

/** Admin screens: a top bar with back, then either a lazy list or a scrolling column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AdminPage(
    title: String, back: () -> Unit, actions: @Composable RowScope.() -> Unit = {},
    fab: @Composable () -> Unit = {}, list: (LazyListScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Scaffold(
        topBar = { TopAppBar(title = { Text(title) }, actions = actions,
            navigationIcon = { IconButton(onClick = back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") } }) },
        floatingActionButton = fab,
    ) { pad ->
        if (list != null) LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), content = list)
        else Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
internal fun AdminField(label: String, value: String, onChange: (String) -> Unit, minLines: Int = 1) =
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = minLines == 1, minLines = minLines,
        modifier = Modifier.fillMaxWidth())

@Composable
internal fun AdminCheck(label: String, checked: Boolean, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, { onClick() }); Text(label)
    }

/** Team: staff logins with role, on/off and delete; adding a login keeps the admin signed in. */
@Composable
fun StaffScreen(data: AppData, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var role by remember { mutableStateOf(Roles.STAFF) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<UserProfile?>(null) }
    AdminPage("Team", back) {
        data.staff.filter { !it.isCustomer() }.sortedWith(UserNameComparator()).forEach { u ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(u.name, fontWeight = FontWeight.Bold)
                    Text("${u.email} · ${Roles.label(u.role)}" + if (u.active) "" else " · switched off",
                        style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Picker("Role: ${Roles.label(u.role)}", listOf(Roles.STAFF, Roles.ADMIN), { Roles.label(it) }) {
                            Repo.updateUser(u.uid, mapOf("role" to it))
                        }
                        TextButton(onClick = { Repo.updateUser(u.uid, mapOf("active" to !u.active)) }) {
                            Text(if (u.active) "Switch off" else "Switch on")
                        }
                        TextButton(onClick = { deleting = u }) { Text("Delete") }
                    }
                }
            }
        }
        SectionTitle("Add a staff login")
        AdminField("Full name", name, { name = it })
        AdminField("Email", email, { email = it })
        OutlinedTextField(password, { password = it }, label = { Text("Password (6+ characters)") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        Picker("Role: ${Roles.label(role)}", listOf(Roles.STAFF, Roles.ADMIN), { Roles.label(it) }) { role = it }
        msg?.let { Text(it) }
        Button(onClick = {
            busy = true; msg = null
            scope.launch {
                try {
                    Repo.createStaff(name.trim(), email.trim().lowercase(), password, role)
                    msg = "Login created for ${email.trim()}"; name = ""; email = ""; password = ""
                } catch (e: Exception) { msg = "Could not create login: ${e.message}" } finally { busy = false }
            }
        }, enabled = !busy && name.isNotBlank() && email.isNotBlank() && password.length >= 6,
            modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Working…" else "Add login") }
    }
    deleting?.let { u ->
        ConfirmDialog("Delete ${u.name}?", "Their profile is removed and they can no longer use the app.", "Delete",
            { Repo.deleteUserProfile(u.uid); deleting = null }, { deleting = null })
    }
}

/** Statuses: add, rename, recolour, reorder and remove, saved together. */
@Composable
fun StagesScreen(data: AppData, back: () -> Unit) {
    val list = remember { data.stages.toMutableStateList() }
    val colorFor = remember { mutableStateOf<Int?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    AdminPage("Statuses", back, actions = {
        TextButton(onClick = { Repo.saveStages(list.toList()); back() }) { Text("Save") }
    }, list = {
        itemsIndexed(list, key = { _, s -> s.id }) { i, s ->
            Card(Modifier.fillMaxWidth()) { StatusRowContent(s, i, list, data.orders.count { it.stageId == s.id }, colorFor, problem) }
        }
        item { AddStatusButtonItem(list) }
    })
    colorFor.value?.let { i ->
        AlertDialog(onDismissRequest = { colorFor.value = null }, confirmButton = {}, title = { Text("Colour") }, text = {
            Column { STAGE_COLORS.chunked(5).forEach { row -> Row { row.forEach { c ->
                Box(Modifier.padding(4.dp).size(36.dp).clip(CircleShape).background(Color(c))
                    .clickable { list[i] = list[i].copy(color = c); colorFor.value = null })
            } } } }
        })
    }
    problem.value?.let {
        AlertDialog(onDismissRequest = { problem.value = null }, text = { Text(it) },
            confirmButton = { TextButton(onClick = { problem.value = null }) { Text("OK") } })
    }
}

/** Behind-schedule warning: on/off, days and the status that counts as ready. */
@Composable
fun BehindScreen(data: AppData, back: () -> Unit) {
    var on by remember { mutableStateOf(data.behind.on) }
    var days by remember { mutableStateOf(data.behind.days.toString()) }
    var ready by remember { mutableStateOf(data.stages.getOrNull(data.behind.readyIndex(data.stages))) }
    AdminPage("Behind-schedule warning", back, actions = {
        TextButton(onClick = {
            Repo.saveBehind(BehindAlert(on, days.trim().toIntOrNull() ?: data.behind.days, ready?.id ?: "")); back()
        }) { Text("Save") }
    }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Warn when a ticket falls behind", Modifier.weight(1f)); Switch(on, { on = it })
        }
        AdminField("Days before the promise date", days, { days = it })
        Picker("Ready status: ${ready?.name ?: ""}", data.stages, { it.name }) { ready = it }
        Text("Tickets not at the ready status this many days before their promise date show under Overdue.",
            style = MaterialTheme.typography.bodySmall)
    }
}

/** Business details used on quotes and PDFs. */
@Composable
fun BusinessScreen(data: AppData, back: () -> Unit) {
    var b by remember { mutableStateOf(data.business) }
    var rate by remember { mutableStateOf(fmtQty(data.business.vatRate)) }
    AdminPage("Business details", back, actions = {
        TextButton(onClick = { Repo.saveBusiness(b.copy(vatRate = parseNum(rate))); back() }) { Text("Save") }
    }) {
        AdminField("Business name", b.name, { b = b.copy(name = it) })
        AdminField("Address", b.address, { b = b.copy(address = it) }, 2)
        AdminField("Phone", b.phone, { b = b.copy(phone = it) })
        AdminField("WhatsApp number", b.whatsapp, { b = b.copy(whatsapp = it) })
        AdminField("Email", b.email, { b = b.copy(email = it) })
        AdminField("VAT number", b.vatNo, { b = b.copy(vatNo = it) })
        AdminField("VAT rate (%)", rate, { rate = it })
        AdminField("Bank details", b.bankDetails, { b = b.copy(bankDetails = it) }, 2)
        AdminField("Terms", b.terms, { b = b.copy(terms = it) }, 3)
    }
}

/** Phone pop-ups (ntfy), EmailJS ids and this device's notifications. */
@Composable
fun NotifySettingsScreen(data: AppData, back: () -> Unit) {
    val ctx = LocalContext.current
    val topic = remember { mutableStateOf(data.notify.ntfyTopic) }
    val service = remember { mutableStateOf(data.notify.emailjsService) }
    val template = remember { mutableStateOf(data.notify.emailjsTemplate) }
    val key = remember { mutableStateOf(data.notify.emailjsKey) }
    val toEmail = remember { mutableStateOf(data.notify.notifyEmail) }
    val on = remember { mutableStateOf(Notifier.isOn(ctx)) }
    // A granted request stores the setting the switch asked for.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) { Notifier.setOn(ctx, true); on.value = true }
    }
    val cfg = NotifyCfg(ntfyTopic = topic.value, notifyEmail = toEmail.value, emailjsService = service.value,
        emailjsTemplate = template.value, emailjsKey = key.value)
    AdminPage("Notifications", back, actions = { TextButton(onClick = SaveNotifyAction(cfg, back)) { Text("Save") } }) {
        SectionTitle("Phone pop-ups (ntfy)")
        AdminField("ntfy topic", topic.value, TopicChangeHandler(topic))
        Row {
            TextButton(onClick = GenerateTopicAction(topic)) { Text("Generate topic") }
            TextButton(onClick = SendTestAction(cfg, ctx)) { Text("Send test") }
        }
        SectionTitle("Email (EmailJS)")
        AdminField("Service ID", service.value, ServiceChangeHandler(service))
        AdminField("Template ID", template.value, TemplateChangeHandler(template))
        AdminField("Public key", key.value, KeyChangeHandler(key))
        AdminField("Send to email", toEmail.value, ToEmailChangeHandler(toEmail))
        SectionTitle("This device")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Notifications on this phone", Modifier.weight(1f)); Switch(on.value, NotificationToggle(ctx, ask, on))
        }
    }
}
