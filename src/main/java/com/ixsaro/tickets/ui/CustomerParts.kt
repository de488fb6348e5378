package com.ixsaro.tickets.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixsaro.tickets.data.ChatMsg
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.Stage
import com.ixsaro.tickets.data.UserProfile

/* Small pieces of the customer screens. */

/** The ticket's status as a pill in the stage's colour. */
@Composable
fun StatusChip(stage: Stage) {
    Text(stage.name, color = Color.White, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(stage.color))
            .padding(horizontal = 8.dp, vertical = 2.dp))
}

/** The dot on a ticket with news from the shop the customer hasn't opened yet. */
@Composable
fun StatusBlob() {
    Box(Modifier.size(10.dp).clip(CircleShape).background(MaterialTheme.colorScheme.error)
        .semantics { contentDescription = "New update" })
}

/** One chat message as a bubble. ChatMsg carries its sender's name, so [profiles] is not consulted for it. */
@Composable
fun MessageBubble(msg: ChatMsg, mine: Boolean, profiles: Map<String, UserProfile>) {
    Bubble(mine, msg.byName, msg.text, msg.at,
        if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
}

/** Label of the verification card's resend button (CustomerHomeItem). */
@Composable
internal fun ResendLinkLabel() { Text("Resend link") }

/** Label of the verification card's check-again button (CustomerHomeItem). */
@Composable
internal fun VerifiedLabel() { Text("I've verified") }

/** Sends the verification email again and says so. */
suspend fun sendVerificationLink(context: Context) {
    Repo.resendVerification()
    context.toast("Verification email sent")
}

/** A wa.me chat link to [phone] with [message] typed in, or null when there is no number. */
fun waLink(phone: String, message: String): String? {
    val digits = phone.filter { it.isDigit() }
    return if (digits.isEmpty()) null else "https://wa.me/$digits?text=" + Uri.encode(message)
}
