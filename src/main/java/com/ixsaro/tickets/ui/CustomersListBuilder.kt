/*
 * Fills a lazy list for the customers screen in a fixed order: a search header bound to `query`,
 * one row per customer in `shown`, then a customer-logins section built from staff profiles with
 * its own title, hint, rows and empty message. Filtering of logins uses `q`, while the header
 * edits `query`. Row content comes from `customerItemContent` and `loginItemContent`, which
 * receive the `editing` and `loginAction` states.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsaro.tickets.R
import com.ixsaro.tickets.data.Customer
import com.ixsaro.tickets.data.UserProfile

/** Builds the scrollable list for CustomersScreen. */
internal class CustomersListBuilder(
    private val shown: List<Customer>,
    private val data: AppData,
    private val query: MutableState<String>,
    private val editing: MutableState<Customer?>,
    private val q: String,
    private val loginAction: MutableState<Pair<UserProfile, String>>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item { CustomersSearchHeader(query = query) }
        
        scope.items(shown, key = customerKey, itemContent = customerItemContent(shown, data, editing))

        // Staff profiles that are customer logins, matched against the search text
        val customerLogins = data.staff.filter { it.isCustomer() }
        val matchingLogins = customerLogins.filter { s ->
            q.isEmpty() || s.name.lowercase().contains(q)
                    || s.phone.contains(q) || s.email.contains(q)
        }
        scope.item {
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.title_customer_logins), color = Fg,
                fontWeight = FontWeight.Bold, fontSize = 18.sp
            )
            Text(
                stringResource(R.string.customer_logins_hint),
                color = Muted, fontSize = 12.sp
            )
            Spacer(Modifier.height(8.dp))
        }
        scope.items(matchingLogins, key = loginKey, itemContent = loginItemContent(matchingLogins, data, loginAction))
        // This placeholder appears when there are no customer logins at all or when none match
        // `q`.
        if (matchingLogins.isEmpty()) scope.item {
            Text(
                stringResource(R.string.no_customer_logins_yet),
                color = Muted, fontSize = 13.sp
            )
        }
    }
}
