// Stand-in for Firebase, written for running under Robolectric: references, queries and snapshots over the
// in-memory Store (FirebaseFirestore.kt).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.randomId

/** Documents of one collection path, filtered by whereEqualTo and sorted by orderBy (else by id). */
open class Query internal constructor(
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query = Query(path, filters + (field to Store.value(value, null, false)), orders)

    /** As in the real one, documents without [field] drop out. */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query = Query(path, filters, orders + (field to direction))

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    /** Called at once with the current results, then whenever they change. */
    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        Store.listen<QuerySnapshot>({ snapshot() }, { s -> s.documents.map { it.key } }, listener)

    internal fun snapshot(): QuerySnapshot = synchronized(Store) {
        var list = Store.docs[path].orEmpty().entries
            .filter { (_, f) -> filters.all { (k, v) -> f.containsKey(k) && Store.same(f[k], v) } && orders.all { f.containsKey(it.first) } }
            .sortedBy { it.key }
        for ((k, dir) in orders.reversed()) list = list.sortedWith { a, b ->
            Store.compare(a.value[k], b.value[k]).let { if (dir == Direction.DESCENDING) -it else it }
        }
        QuerySnapshot(list.map { DocumentSnapshot(DocumentReference("$path/${it.key}"), it.value) })
    }
}

class CollectionReference internal constructor(path: String) : Query(path) {
    /** A new document with a 20-character auto id. */
    fun document(): DocumentReference = document(randomId(20))

    fun document(id: String) = DocumentReference("$path/$id")
}

class DocumentReference internal constructor(val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference("$path/$name")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Map<String, Any?>): Task<Void?> = Store.commit(listOf(Store.set(path, data, null)))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> = Store.commit(listOf(Store.set(path, data, options)))

    /** Fails with NOT_FOUND when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void?> = Store.commit(listOf(Store.update(path, data)))

    fun update(field: String, value: Any?): Task<Void?> = update(mapOf(field to value))

    fun delete(): Task<Void?> = Store.commit(listOf(Store.Op(path) { null }))

    /** Called at once (a missing document gives a snapshot whose exists() is false), then on every change. */
    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        Store.listen<DocumentSnapshot>({ snapshot() }, { it.key }, listener)

    internal fun snapshot() = DocumentSnapshot(this, Store.read(path))
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    /** Null when the document does not exist. Whole numbers read as Long, others as Double. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    fun exists(): Boolean = fields != null

    fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? = get(field) as String?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?

    fun getBlob(field: String): Blob? = get(field) as Blob?

    internal val key get() = reference.path to fields
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
