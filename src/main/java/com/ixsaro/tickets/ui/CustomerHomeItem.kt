/*
 * Shows a lazy-list card asking the customer to verify their email, with two buttons that each
 * launch work on the supplied coroutine scope. One button calls sendVerificationLink with the held
 * context. The other asks Repo.refreshVerified for a boolean; on true it sets the caller-owned
 * verified state and calls onVerified, otherwise it shows a long toast. Because verified is a
 * MutableState shared with the caller, writing it here triggers recomposition wherever it is read.
 */
package com.ixsaro.tickets.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixsaro.tickets.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* Email verification reminder card with resend and "check again" buttons */

class CustomerHomeItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onVerified: () -> Unit,
    private val verified: MutableState<Boolean>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // The item scope only becomes the receiver here; the card uses no item-scoped modifiers.
        itemScope.run {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF8E1))
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(
                        "📧 Please verify your email (tap the link we emailed you) so you also see tickets we log for you (and, for business clients, your stores' tickets).",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row {
                        // The click lambda only launches a coroutine, so the suspending call never
                        // blocks the UI thread.
                        TextButton(onClick = {
                            scope.launch {
                                sendVerificationLink(context)
                            }
                        }) { ResendLinkLabel() }
                        TextButton(onClick = {
                            scope.launch {
                                // Any exception from the refresh becomes false, so a failed check
                                // shows the same "not verified yet" toast as an account that is
                                // still unverified.
                                val ok =
                                    try {
                                        Repo.refreshVerified()
                                    } catch (e: Exception) {
                                        false
                                    }
                                if (ok) {
                                    // The state is written before the callback runs, so onVerified
                                    // already sees verified as true.
                                    verified.value = true; onVerified()
                                } else Toast.makeText(
                                    context,
                                    "Not verified yet – tap the link in the email first",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }) { VerifiedLabel() }
                    }
                }
            }
        }
    }
}
