// Stand-in for Firebase, written for running under Robolectric: an in-memory Firestore. One database for every
// FirebaseApp; writes (single, batched or in a transaction) apply together, and every live listener whose
// results changed is called on the main thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.done
import com.google.firebase.failed
import com.google.firebase.onMain
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    fun collection(path: String) = CollectionReference(path)

    fun batch() = WriteBatch()

    /** Runs [fn] and applies its writes together, with no other write in between. */
    fun <T> runTransaction(fn: (Transaction) -> T): Task<T> = synchronized(Store) {
        try {
            val t = Transaction()
            val result = fn(t)
            Store.commit(t.ops)
            Tasks.forResult<T>(result)
        } catch (e: Exception) {
            failed<T>(e)
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        /** Needs the default FirebaseApp, as the real one does. */
        fun getInstance(): FirebaseFirestore { FirebaseApp.getInstance(); return instance }
    }
}

class WriteBatch internal constructor() {
    private val ops = mutableListOf<Store.Op>()

    fun set(ref: DocumentReference, data: Map<String, Any?>): WriteBatch = apply { ops += Store.set(ref.path, data, null) }

    fun delete(ref: DocumentReference): WriteBatch = apply { ops += Store.Op(ref.path) { null } }

    fun commit(): Task<Void?> = Store.commit(ops.toList())
}

class Transaction internal constructor() {
    internal val ops = mutableListOf<Store.Op>()

    fun get(ref: DocumentReference): DocumentSnapshot = ref.snapshot()

    fun set(ref: DocumentReference, data: Map<String, Any?>): Transaction = apply { ops += Store.set(ref.path, data, null) }
}

/** The data: collection path -> document id -> fields. Stored maps are never changed, only replaced. */
internal object Store {
    val docs = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val watches = CopyOnWriteArrayList<Watch<*>>()

    /** One write: the document's new fields (null: none) from its current ones. */
    class Op(val path: String, val f: (Map<String, Any?>?) -> Map<String, Any?>?)

    fun set(path: String, data: Map<String, Any?>, options: SetOptions?) = Op(path) { old -> fields(if (options != null) old else null, data, options != null) }

    fun update(path: String, data: Map<String, Any?>) = Op(path) { old ->
        fields(old ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path"), data, false)
    }

    fun read(path: String): Map<String, Any?>? = synchronized(this) { docs[path.substringBeforeLast('/')]?.get(path.substringAfterLast('/')) }

    /** Applies all of [ops] or, when one fails, none. */
    fun commit(ops: List<Op>): Task<Void?> = synchronized(this) {
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        try {
            for (op in ops) staged[op.path] = op.f(if (op.path in staged) staged[op.path] else read(op.path))
        } catch (e: FirebaseFirestoreException) {
            return failed(e)
        }
        for ((path, v) in staged) {
            val id = path.substringAfterLast('/')
            if (v == null) docs[path.substringBeforeLast('/')]?.remove(id)
            else docs.getOrPut(path.substringBeforeLast('/')) { LinkedHashMap() }[id] = v
        }
        watches.forEach { it.check() }
        done()
    }

    fun reset() = synchronized(this) { docs.clear(); watches.forEach { it.check() } }

    private fun fields(old: Map<String, Any?>?, data: Map<String, Any?>, deep: Boolean): Map<String, Any?> =
        LinkedHashMap<String, Any?>(old ?: emptyMap()).apply { for ((k, v) in data) put(k, value(v, get(k), deep)) }

    /** What is stored for [v]: whole numbers as Long, Float as Double, increments applied to [old], merge-sets deep. */
    @Suppress("UNCHECKED_CAST")
    fun value(v: Any?, old: Any?, deep: Boolean): Any? = when (v) {
        is FieldValue.Increment -> when (old) { is Long -> old + v.by; is Double -> old + v.by; else -> v.by }
        is Map<*, *> -> fields(if (deep) old as? Map<String, Any?> else null, v as Map<String, Any?>, deep)
        is List<*> -> v.map { value(it, null, false) }
        is Int, is Short, is Byte -> (v as Number).toLong()
        is Float -> v.toDouble()
        else -> v
    }

    fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    private fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is String -> 4; is Blob -> 5; is List<*> -> 8; is Map<*, *> -> 9; else -> 10 }

    /** Firestore's order: null, booleans, numbers, strings, bytes, arrays, maps. */
    fun compare(a: Any?, b: Any?): Int = when {
        rank(a) != rank(b) -> rank(a).compareTo(rank(b))
        a is Boolean && b is Boolean -> a.compareTo(b)
        a is Long && b is Long -> a.compareTo(b)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        else -> 0
    }

    fun <T> listen(compute: () -> T, key: (T) -> Any?, listener: (T?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        val w = Watch(compute, key, listener)
        synchronized(this) { watches += w; w.check() }
        return ListenerRegistration { w.on = false; watches -= w }
    }

    /** A live listener: told when the key of its results differs from the last one it was told. */
    class Watch<T>(val compute: () -> T, val key: (T) -> Any?, val listener: (T?, FirebaseFirestoreException?) -> Unit) {
        @Volatile var on = true
        private var last: Any? = this

        fun check() {
            val s = compute()
            val k = key(s)
            if (k != last) { last = k; onMain { if (on) listener(s, null) } }
        }
    }
}
