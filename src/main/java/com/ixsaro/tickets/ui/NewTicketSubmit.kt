/*
 * Sends a new customer ticket when invoked. It first sets busy and clears the error, then in a
 * coroutine on the given scope reads the trimmed form fields, picks a stage, decides whether to
 * attach a store, and calls Repo.createCustomerTicket. On success the new id goes to the created
 * callback; an exception's message goes to errorState instead.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import com.ixsaro.tickets.data.AccountLink
import com.ixsaro.tickets.data.DEFAULT_STAGES
import com.ixsaro.tickets.data.NotifyCfg
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.Stage
import com.ixsaro.tickets.data.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NewTicketSubmit(
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val stages: List<Stage>,
    private val link: AccountLink?,
    private val me: UserProfile,
    private val notify: NotifyCfg,
    private val created: (String) -> Unit,
    private val storeIdState: MutableState<String?>,
    private val titleState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val phoneState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        submit()
    }

    private fun submit() {
        busyState.value = true
        errorState.value = null
        scope.launch {
            try {
                // An empty stage list falls back to the first default stage.
                val stage = stages.firstOrNull() ?: DEFAULT_STAGES.first()
                // Only business accounts (head office or with stores) attach a store to the ticket
                val attachStore = link != null && (link.isHead || link.stores.isNotEmpty())
                // A null selection becomes an empty id; without a store, the link is also sent as
                // null.
                val storeId = if (attachStore) storeIdState.value.orEmpty() else ""
                // The label stays empty if the id matches none of the link's stores.
                val storeLabel = if (attachStore) link?.stores?.firstOrNull { it.id == storeId }?.label.orEmpty() else ""
                val id = Repo.createCustomerTicket(
                    titleState.value.trim(),
                    descriptionState.value.trim(),
                    phoneState.value.trim(),
                    me,
                    stage,
                    notify,
                    link = if (attachStore) link else null,
                    storeId = storeId,
                    storeName = storeLabel,
                )
                created(id)
            } catch (e: Exception) {
                errorState.value = "Could not send the ticket: ${e.message}"
            }
            // Reached after success or a caught exception, so either outcome clears the busy flag.
            busyState.value = false
        }
    }
}
