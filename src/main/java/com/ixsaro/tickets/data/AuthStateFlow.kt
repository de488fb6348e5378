/*
 * Bridges Firebase auth-state callbacks into a producer channel, sending the current user, or null
 * when signed out, on each change.
 */
package com.ixsaro.tickets.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<FirebaseUser?>.emitAuthStates() {
    val listener = FirebaseAuth.AuthStateListener { firebaseAuth -> trySend(firebaseAuth.currentUser) }
    Repo.auth.addAuthStateListener(listener)
    // Suspends until the channel closes, then detaches the listener so it does not stay
    // registered.
    awaitClose { Repo.auth.removeAuthStateListener(listener) }
}
