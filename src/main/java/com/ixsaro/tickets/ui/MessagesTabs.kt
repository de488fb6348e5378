/*
 * Compose screens for an order's two message threads: staff-only internal notes and the customer
 * chat. Each tab collects a Repo flow for the order id into a list, shows it in a LazyColumn, and
 * scrolls to the last entry whenever the message count changes. Notes pass through a draft field
 * and a confirmation dialog before Repo.addInternalNote. Chat replies go straight from SendBar to
 * Repo.sendToCustomer. Bubble lays out a single message, and SendBar keeps its own input text and
 * hands the trimmed value to its callback.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Repo

/** Speech-bubble row for a chat/internal message. */
@Composable
fun Bubble(mine: Boolean, who: String, text: String, at: Long, tint: Color) {
    // Right-aligns the user's own messages and left-aligns everyone else's, so the side alone
    // shows who wrote a message.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        // Caps the bubble at 300dp so long text wraps instead of spanning the row. Clip runs
        // before background so the tint follows the rounded corners.
        Column(Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(12.dp))
            .background(tint).padding(10.dp)) {
            Text(who, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            Text(text)
            Text(fmtDateTime(at), style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun SendBar(hint: String, onSend: (String) -> Unit) {
    // The text lives in this composable, so callers only receive the finished message and never
    // the keystrokes.
    var t by remember { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value = t, onValueChange = { t = it }, modifier = Modifier.weight(1f),
            placeholder = { Text(hint) }, maxLines = 4)
        // Blank or whitespace-only input disables the button. The callback gets the trimmed text,
        // and the field is cleared right after, so typing "  hi " sends "hi" and leaves an empty
        // box.
        IconButton(onClick = { onSend(t.trim()); t = "" }, enabled = t.isNotBlank()) {
            Icon(Icons.Filled.Send, null)
        }
    }
}

/**
 * Internal staff notes for an order; each note is saved only after it is confirmed.
 */
@Composable
fun InternalNotesTab(o: Order, data: AppData) {
    // The flow is remembered per order id, so it is rebuilt only when the order changes, not on
    // every recomposition. Until the first emission arrives, the list is empty.
    val messages by remember(o.id) { Repo.queriesFlow(o.id) }.collectAsState(emptyList())
    val listState = rememberLazyListState()
    // The draft is keyed to the order, so switching orders drops any unsaved text instead of
    // carrying it to the next order.
    var draft by remember(o.id) { mutableStateOf("") }
    // This flag is not keyed to the order, so it survives an order switch, unlike the draft.
    var pendingSave by remember { mutableStateOf(false) }

    // Auto-scroll to the newest note whenever one arrives.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }

    Column(Modifier.fillMaxSize()) {
        Text("Internal notes – only Example Co staff see these, never the customer. Each note is saved only after you confirm it.",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp)) {
            // The placeholder appears only while the list is empty, so once notes exist, index
            // messages.size - 1 in the auto-scroll is the last note. Item keys must be unique ids,
            // or LazyColumn throws.
            if (messages.isEmpty()) item { Text("No internal notes yet.",
                style = MaterialTheme.typography.bodySmall) }
            items(messages, key = { it.id }) { m -> QueryMessageItem(m, data) }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = draft, onValueChange = { draft = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Note for your team (you’ll confirm before saving)…") },
                maxLines = 4)
            // Save only opens the dialog. Nothing is written until the dialog's confirm handler
            // runs.
            TextButton(onClick = { pendingSave = true }, enabled = draft.isNotBlank()) { Text("Save") }
        }
    }
    // The dialog shows the same trimmed draft that will be saved. Confirming writes the note as
    // data.me and clears the draft. Dismissing closes the dialog but keeps the draft for editing.
    if (pendingSave) ConfirmDialog(
        title = "Save internal note?",
        message = draft.trim(),
        confirmText = "Confirm save",
        onConfirm = { Repo.addInternalNote(o.id, draft.trim(), data.me); draft = "" },
        onDismiss = { pendingSave = false })
}

@Composable
fun CustomerChatTab(o: Order, data: AppData) {
    // The context is needed to launch the WhatsApp action from the button below.
    val ctx = LocalContext.current
    val messages by remember(o.id) { Repo.chatFlow(o.id) }.collectAsState(emptyList())
    val listState = rememberLazyListState()
    // Keyed on the count, so a new or removed message triggers a scroll, while an edit that keeps
    // the size unchanged does not.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }
    Column(Modifier.fillMaxSize()) {
        // A blank customerUid means the customer has no app login, so a warning is shown. The
        // email clause appears only when an email exists: with no email, the sentence reads
        // "…until they sign up. Use WhatsApp…".
        if (o.customerUid.isBlank()) Text(
            "${o.customerName} has no app login yet, so they won't see messages here until " +
                "they sign up${if (o.customerEmail.isNotBlank()) " with ${o.customerEmail}" else ""}. " +
                "Use WhatsApp to reach them now.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        // Opens WhatsApp to the customer's saved number.
        if (o.customerPhone.isNotBlank()) TextButton(
            onClick = { whatsappCustomer(ctx, o, data) },
            modifier = Modifier.padding(horizontal = 4.dp)
        ) { Text("💬 Message ${o.customerName} on WhatsApp", color = Color(0xFF128C7E)) }
        // Clears "Needs reply" without sending a message.
        if (o.needsReply) TextButton(onClick = { Repo.markReplied(o) }, modifier = Modifier.padding(horizontal = 4.dp)) { Text("Mark replied") }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp)) {
            if (messages.isEmpty()) item { Text("No messages yet. Start the thread:",
                style = MaterialTheme.typography.bodySmall) }
            // The placeholder row appears only when there are no messages, just as in the notes
            // tab, so the scroll index still points at the last message.
            items(messages, key = { it.id }) { m -> ChatMessageItem(m) }
        }
        // Each reply is sent immediately, attributed to data.me, with no confirmation step, unlike
        // internal notes.
        SendBar("Reply to ${o.customerName}…") { Repo.sendToCustomer(o.id, it, data.me) }
    }
}
