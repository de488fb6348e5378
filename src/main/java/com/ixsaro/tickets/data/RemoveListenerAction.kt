package com.ixsaro.tickets.data

import com.google.firebase.firestore.ListenerRegistration

/**
 * Wrapper for removing a Firestore listener registration.
 *
 * @property reg The listener registration that should be removed.
 */
internal class RemoveListenerAction(
    private val reg: ListenerRegistration,
) : () -> Unit {
    /**
     * After this call the listener receives no further snapshots.
     */
    override fun invoke() {
        reg.remove()
    }
}
