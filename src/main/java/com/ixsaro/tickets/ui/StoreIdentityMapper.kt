/*
 * Returns an identity function that hands back each string unchanged.
 */
package com.ixsaro.tickets.ui

internal fun StoreIdentityMapper(): (String) -> String = {it}
