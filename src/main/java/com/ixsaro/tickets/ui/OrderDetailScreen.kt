package com.ixsaro.tickets.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.OrderPhoto
import com.ixsaro.tickets.data.PHOTO_KINDS
import com.ixsaro.tickets.data.Photos
import com.ixsaro.tickets.data.Pricing
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.Seen
import com.ixsaro.tickets.data.Stage
import com.ixsaro.tickets.pdf.DocType
import com.ixsaro.tickets.pdf.PdfMaker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A ticket for staff: details, status and history, report, and the quote, time, notes, chat and photo tabs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(id: String, data: AppData, back: () -> Unit, edit: () -> Unit) {
    val ctx = LocalContext.current
    val order by remember(id) { Repo.orderFlow(id) }.collectAsState(data.orders.find { it.id == id })
    val pricing by remember(id) { Repo.pricingFlow(id) }.collectAsState(null)
    val history by remember(id) { Repo.historyFlow(id) }.collectAsState(emptyList())
    val tab = remember { TabDefault() }
    val note = remember { mutableStateOf("") }
    var next by remember { mutableStateOf<Stage?>(null) }
    var deleting by remember { mutableStateOf(false) }
    // Seen on open, and again when an internal note arrives while the ticket is open.
    LaunchedEffect(id, data.internal[id]?.lastQueryAt) { Seen.mark(id) }
    // The quote tab says only admins see it.
    val tabs = listOfNotNull("Ticket", "Quote".takeIf { data.me.isAdmin() }, "Time", "Notes", "Chat", "Photos")

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(order?.let { "#${it.orderNo} ${it.title}" } ?: "Ticket", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") } },
                actions = {
                    IconButton(onClick = edit) { Icon(Icons.Outlined.Edit, "Edit") }
                    IconButton(onClick = { deleting = true }) { Icon(Icons.Outlined.Delete, "Delete") }
                },
            )
        }
    ) { pad ->
        val o = order
        if (o == null) Text("Loading ticket…", Modifier.padding(pad).padding(16.dp))
        else Column(Modifier.padding(pad).fillMaxSize()) {
            val pdf: (DocType, Pricing) -> Unit = { t, p ->
                PdfMaker.share(ctx, PdfMaker.build(ctx, t, o, data.business, p, data.internal[o.id]?.notes ?: ""), "${t.label} ${o.orderNo}")
            }
            ScrollableTabRow(tab.value, edgePadding = 0.dp) {
                tabs.forEachIndexed { i, t -> Tab(tab.value == i, { tab.value = i }, text = { Text(t) }) }
            }
            when (tabs[tab.value]) {
                "Quote" -> QuoteTab(o, pricing ?: Pricing(), data, pdf)
                "Time" -> TimeTab(o, data)
                "Notes" -> InternalNotesTab(o, data)
                "Chat" -> CustomerChatTab(o, data)
                "Photos" -> PhotosTab(o, data)
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val stage = data.stages.find { it.id == o.stageId }
                    Text("● ${stage?.name ?: o.stageName}", color = Color(stage?.color ?: 0xFF90A4AE), fontWeight = FontWeight.Bold)
                    Text(listOf(o.bizLabel, o.customerName, o.customerPhone, o.customerEmail, o.customerAddress).filter { it.isNotBlank() }.joinToString("\n"))
                    Text(listOfNotNull("Booked ${fmtDate(o.createdAt)}", o.dueDate?.let { "Promised ${fmtDate(it)}" },
                        o.assignedName.takeIf { it.isNotBlank() }?.let { "Tech: $it" }).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    if (o.description.isNotBlank()) Text(o.description)
                    OutlinedButton(onClick = { pdf(DocType.JOB_CARD, pricing ?: Pricing()) }) { Text("${DocType.JOB_CARD.label} PDF") }

                    SectionTitle("Status")
                    Picker(next?.let { "Move to: ${it.name}" } ?: "Change status…", data.stages.filter { it.id != o.stageId }, { it.name }) { next = it }
                    next?.let { s ->
                        OutlinedTextField(note.value, NoteCapture(note), label = { Text("Note (optional)") }, modifier = Modifier.fillMaxWidth())
                        Button(onClick = {
                            // The last status completes the ticket.
                            Repo.moveStage(o.id, s, note.value.trim(), data.me, s.id == data.stages.lastOrNull()?.id)
                            next = null; note.value = ""
                        }) { Text("Move to ${s.name}") }
                    }
                    // Newest first, as historyFlow orders it.
                    history.forEach { e ->
                        Text("${fmtDateTime(e.at)} · ${e.stageName} · ${e.byName}" + (if (e.note.isNotBlank()) "\n${e.note}" else ""),
                            style = MaterialTheme.typography.bodySmall)
                    }

                    SectionTitle("Report")
                    val findings = remember(o.findings) { mutableStateOf(o.findings) }
                    val resolution = remember(o.resolution) { mutableStateOf(o.resolution) }
                    OutlinedTextField(findings.value, FindingsCapture(findings), label = { Text("What we found") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                    OutlinedTextField(resolution.value, ResolutionCapture(resolution), label = { Text("What we did") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                    Button(onClick = { Repo.saveReport(o.id, findings.value, resolution.value, data.me) }) { Text("Save report") }

                    SectionTitle("Workshop notes")
                    val saved = data.internal[o.id]?.notes ?: ""
                    val notes = remember(saved) { mutableStateOf(saved) }
                    OutlinedTextField(notes.value, NoteCapture(notes), label = { Text("Workshop notes") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                    Button(onClick = { Repo.updateNotes(o.id, notes.value) }) { Text("Save notes") }
                }
            }
        }
    }
    if (deleting) ConfirmDialog(
        "Delete ticket?", "Delete this ticket with its notes, messages, photos, time and quote? This can't be undone.", "Delete",
        // Repo.deleteOrder runs in the app scope, so it finishes after the screen has closed.
        { Repo.deleteOrder(id); back() }, { deleting = false },
    )
}

/** Photos of a ticket: kind and caption are chosen, then an image picked; newest first; a tap opens one. */
@Composable
private fun PhotosTab(o: Order, data: AppData) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val photos by remember(o.id) { Repo.photosFlow(o.id) }.collectAsState(emptyList())
    val viewing = remember { mutableStateOf<OrderPhoto?>(null) }
    var kind by remember { mutableStateOf(PHOTO_KINDS.first()) }
    var caption by remember { mutableStateOf("") }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            withContext(Dispatchers.IO) { compressPhotoBytes(ctx, uri) }
                ?.let { Repo.addPhoto(o.id, it, kind, caption.trim(), data.me); caption = "" }
                ?: ctx.toast("That file isn't an image.")
        }
    }
    val shown: List<Any?> = photos
    val cell = ItemContent(shown, viewing)
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Picker(kind, PHOTO_KINDS, { it }) { kind = it }
            OutlinedTextField(caption, { caption = it }, label = { Text("Caption") }, singleLine = true, modifier = Modifier.weight(1f))
        }
        Button(onClick = { pick.launch("image/*") }, modifier = Modifier.fillMaxWidth()) { Text("Add photo") }
        if (photos.isEmpty()) Empty("📷", "No photos yet.")
        LazyVerticalGrid(GridCells.Adaptive(110.dp), Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(shown.size, ItemKeyAt({ (it as OrderPhoto).id }, shown)) { with(cell) { Item(it) } }
        }
    }
    viewing.value?.let { p ->
        val big = remember(p.id) { Photos.decode(p.bytes, Photos.MAX_PX)?.asImageBitmap() }
        AlertDialog(
            onDismissRequest = { viewing.value = null },
            confirmButton = { TextButton(onClick = { viewing.value = null }) { Text("Close") } },
            dismissButton = { TextButton(onClick = { Repo.deletePhoto(o.id, p.id); viewing.value = null }) { Text("Delete", color = BrandDanger) } },
            title = { Text(p.kind) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (big != null) Image(big, p.caption, Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
                    else Text("This photo can't be shown.")
                    Text(listOf(p.caption, p.byName, fmtDateTime(p.createdAt)).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }
}
