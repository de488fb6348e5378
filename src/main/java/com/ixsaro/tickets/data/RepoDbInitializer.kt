/*
 * Supplies the default Firestore instance whenever it is invoked as a function.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.FirebaseFirestore

/** Initializes Firestore for [Repo]. */
internal object RepoDbInitializer : () -> FirebaseFirestore {
    override fun invoke(): FirebaseFirestore = FirebaseFirestore.getInstance()
}
