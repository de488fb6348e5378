/*
 * Supplies the default FirebaseAuth instance as a function object, fetching it again on each
 * invocation.
 */
package com.ixsaro.tickets.data

import com.google.firebase.auth.FirebaseAuth

internal object FirebaseAuthProvider : () -> FirebaseAuth {
    override fun invoke(): FirebaseAuth = FirebaseAuth.getInstance()
}
