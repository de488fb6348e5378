/*
 * Returns a text-field handler that stores each edit in addressState.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

internal fun CompanyAddressChange(addressState: MutableState<String>): (String) -> Unit = {addressState.value = it}
