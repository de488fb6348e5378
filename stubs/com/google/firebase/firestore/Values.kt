// Stand-in for Firebase, written for running under Robolectric: the Firestore value and option types.
package com.google.firebase.firestore

class FirebaseFirestoreException internal constructor(message: String) : Exception(message)

fun interface ListenerRegistration { fun remove() }

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        /** Writes only the given fields (nested maps merged too) and keeps the others. */
        fun merge(): SetOptions = MERGE
    }
}

abstract class FieldValue internal constructor() {
    internal class Increment(val by: Long) : FieldValue()

    companion object {
        /** Adds [l] (may be negative) to the stored number; a missing or non-number field becomes [l]. */
        fun increment(l: Long): FieldValue = Increment(l)
    }
}

class Blob private constructor(private val bytes: ByteArray) {
    fun toBytes(): ByteArray = bytes.copyOf()
    override fun equals(other: Any?) = other is Blob && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()

    companion object {
        fun fromBytes(bytes: ByteArray) = Blob(bytes.copyOf())
    }
}
