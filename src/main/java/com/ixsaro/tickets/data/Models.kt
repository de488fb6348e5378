/*
 * Converts Firestore documents into the app's model types and turns those models back into maps
 * for writing. It also holds the default stages, the login-email rules for accounts and the price
 * totals. Reads go through asStr, asDouble and asMapList, so a missing or wrongly typed field
 * becomes an empty string, zero or an empty list. Writes trim and lowercase emails so that lookups
 * by lowercased email match. Account.links builds the email-to-access map, and emailProblem checks
 * it against other accounts and staff users.
 */
package com.ixsaro.tickets.data

import com.google.firebase.firestore.DocumentSnapshot
import java.util.UUID

/** Stages used when none are configured. */
val DEFAULT_STAGES = listOf(
    Stage("new", "Ticket created", 0xFF42A5F5),
    Stage("progress", "In progress", 0xFFFFA726),
    Stage("done", "Completed", 0xFF2E7D32)
)

/**
 * Ten colour values in the same 0xAARRGGBB Long form that Stage and stagesFrom use.
 */
val STAGE_COLORS = listOf(
    0xFF90A4AE, 0xFF42A5F5, 0xFFFFA726, 0xFFAB47BC, 0xFF8D6E63,
    0xFF26A69A, 0xFF66BB6A, 0xFF2E7D32, 0xFFEF5350, 0xFF5C6BC0
)

/** Kinds a photo can be tagged with. */
val PHOTO_KINDS = listOf("Before", "Fault", "Serial / label", "Progress", "After")

/**
 * Each store and person entry is read field by field with asStr, so a missing field becomes "" and
 * any list entry that is not a map is dropped by asMapList.
 */
fun DocumentSnapshot.toAccount(): Account = Account(
    id = id,
    name = getString("name") ?: "",
    address = getString("address") ?: "",
    notes = getString("notes") ?: "",
    stores = get("stores").asMapList().map {
        StoreInfo(
            id = it["id"].asStr(),
            name = it["name"].asStr(),
            town = it["town"].asStr(),
            address = it["address"].asStr(),
            contactName = it["contactName"].asStr(),
            phone = it["phone"].asStr(),
            email = it["email"].asStr()
        )
    },
    people = get("people").asMapList().map {
        // Anything other than HEAD is read as MANAGER.
        val level = if (it["level"].asStr() == "HEAD") "HEAD" else "MANAGER"
        // A missing or non-list storeIds gives an empty list, and any non-String entries in it are
        // dropped.
        val storeIds = (it["storeIds"] as? List<*>)?.mapNotNull { s -> s as? String } ?: emptyList()
        AccountPerson(
            id = it["id"].asStr(),
            name = it["name"].asStr(),
            email = it["email"].asStr(),
            phone = it["phone"].asStr(),
            level = level,
            storeIds = storeIds
        )
    }
)

/**
 * No id is written, so the account's identity comes from the document id that toAccount reads
 * back. updatedAt is the device clock in milliseconds at the moment this is called.
 */
fun Account.toMap(): Map<String, Any?> = mapOf(
    "name" to name.trim(),
    "address" to address,
    "notes" to notes,
    "stores" to stores.map {
        mapOf(
            "id" to it.id, "name" to it.name.trim(), "town" to it.town.trim(),
            "address" to it.address, "contactName" to it.contactName,
            "phone" to it.phone, "email" to it.email.trim().lowercase()
        )
    },
    "people" to people.map {
        // A HEAD is written with an empty storeIds because links() grants a HEAD every store
        // regardless of this list.
        mapOf(
            "id" to it.id, "name" to it.name.trim(), "email" to it.email.trim().lowercase(),
            "phone" to it.phone, "level" to it.level,
            "storeIds" to (if (it.level == "HEAD") emptyList<String>() else it.storeIds)
        )
    },
    "updatedAt" to System.currentTimeMillis()
)

/**
 * Every login email this account grants, keyed by lowercased email. A HEAD gets all
 * of the account's stores, a MANAGER only its listed stores that still exist, and a
 * store email only that store. The first entry for an email wins.
 */
fun Account.links(): Map<String, AccountLink> {
    // Walks sortedStores rather than ids, so the briefs follow sortedStores order and any id with
    // no matching store is skipped.
    fun brief(ids: List<String>): List<StoreBrief> =
        sortedStores.filter { it.id in ids }.map { StoreBrief(it.id, it.label) }

    val map = mutableMapOf<String, AccountLink>()
    val allIds = stores.map { it.id }

    // People are processed before stores, so if a person and a store share an email, the person's
    // link is kept and the store's is skipped.
    people.forEach { p ->
        val e = p.email.trim().lowercase()
        if (e.isBlank() || map.containsKey(e)) return@forEach
        // A MANAGER's ids are filtered to stores that still exist. For example, storeIds [a, x]
        // with stores [a, b] gives [a].
        val ids = if (p.level == "HEAD") allIds
        else p.storeIds.filter { it in allIds }
        map[e] = AccountLink(
            accountId = id, accountName = name, level = p.level, name = p.name,
            storeIds = ids, stores = brief(ids)
        )
    }
    stores.forEach { s ->
        val e = s.email.trim().lowercase()
        if (e.isBlank() || map.containsKey(e)) return@forEach
        map[e] = AccountLink(
            accountId = id, accountName = name, level = "STORE", name = s.label,
            storeIds = listOf(s.id), stores = brief(listOf(s.id))
        )
    }
    return map
}

/** One email must resolve unambiguously – return a problem, or null when ok. */
fun Account.emailProblem(all: List<Account>, users: List<UserProfile>): String? {
    // Maps each lowercased email to the label of the first entry that used it, so the duplicate
    // message can name both holders.
    val seen = mutableMapOf<String, String>()   // email -> who first used it
    val everyone: List<Pair<String, String>> = people.map {
        Pair(it.name.ifBlank { "a person" }, it.email)
    } + stores.map { Pair(it.label.ifBlank { "a store" }, it.email) }
    // People are checked first, then stores, and the first problem found is returned. Blank emails
    // are ignored.
    for ((who, raw) in everyone) {
        val e = raw.trim().lowercase()
        if (e.isBlank()) continue
        // This is a duplicate inside this same account.
        seen[e]?.let { first ->
            return "$e is used for both $first and $who. Each login email can only be used once."
        }
        seen[e] = who
        // Skips the account with this id so that saving an existing account does not clash with
        // its own links. Note that links() is rebuilt for every other account on each email
        // checked.
        all.firstOrNull { it.id != id && it.links().containsKey(e) }
            ?.let { return "$e already belongs to ${it.name}." }
        // Blocks any email that belongs to a user whose isCustomer() is false, compared ignoring
        // case.
        if (users.any { u -> !u.isCustomer() && u.email.equals(e, true) }) {
            return "$e is a Contoso staff login – use the client's own email."
        }
    }
    return null
}

/**
 * A missing level is read as STORE, the narrowest access that links() produces.
 */
fun DocumentSnapshot.toAccountLink(): AccountLink = AccountLink(
    accountId = getString("accountId") ?: "",
    accountName = getString("accountName") ?: "",
    level = getString("level") ?: "STORE",
    name = getString("name") ?: "",
    storeIds = (get("storeIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
    stores = get("stores").asMapList().map {
        StoreBrief(it["id"].asStr(), it["label"].asStr())
    }
)

/** Compact "1h 12m" label for a total number of minutes; negatives count as 0. */
fun fmtMinutes(m: Long): String {
    // 72 gives h=1 and r=12, so "1h 12m". 120 gives "2h", 45 gives "45m", and 0 or a negative
    // value gives "0m".
    val mm = m.coerceAtLeast(0)
    val h = mm / 60; val r = mm % 60
    return if (h > 0) "${h}h" + (if (r > 0) " ${r}m" else "") else "${r}m"
}

/**
 * Numbers are widened and numeric strings are parsed. null and anything else, including a string
 * that does not parse, give 0.0.
 */
fun Any?.asDouble(): Double = when (this) {
    is Number -> toDouble()
    is String -> toDoubleOrNull() ?: 0.0
    else -> 0.0
}

/**
 * Only a real String passes through; a number or boolean stored in the field becomes "".
 */
fun Any?.asStr(): String = (this as? String) ?: ""

/**
 * The cast does not check key or value types, so any map entry is accepted. Non-map entries are
 * dropped, and null or a non-list gives an empty list.
 */
@Suppress("UNCHECKED_CAST")
fun Any?.asMapList(): List<Map<String, Any?>> =
    (this as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()

/**
 * A missing role falls back to Roles.STAFF, and a missing active flag counts as active.
 */
fun DocumentSnapshot.toUser(): UserProfile = UserProfile(
    uid = id,
    name = getString("name") ?: "",
    email = getString("email") ?: "",
    role = getString("role") ?: Roles.STAFF,
    active = getBoolean("active") ?: true,
    phone = getString("phone") ?: ""
)

/** Writes name/email/role/active only; phone is not written here. */
fun UserProfile.toMap(): Map<String, Any?> = mapOf(
    "name" to name, "email" to email.lowercase(), "role" to role, "active" to active
)

fun Stage.toMap(): Map<String, Any?> = mapOf("id" to id, "name" to name, "color" to color)

/**
 * A null document, a missing field and an empty stored list all give DEFAULT_STAGES. A colour that
 * is missing or not a number gets a fixed fallback value.
 */
fun stagesFrom(doc: DocumentSnapshot?): List<Stage> {
    val list = doc?.get("stages").asMapList().map {
        Stage(it["id"].asStr(), it["name"].asStr(),
            (it["color"] as? Number)?.toLong() ?: 0xFF42A5F5)
    }
    return if (list.isEmpty()) DEFAULT_STAGES else list
}

/** Stage doc: the ordered stages plus the first stage's id. */
fun stagesDoc(list: List<Stage>): Map<String, Any?> =
    mapOf("stages" to list.map { it.toMap() }, "firstId" to (list.firstOrNull()?.id ?: "new"))

fun BusinessInfo.toMap(): Map<String, Any?> = mapOf(
    "name" to name, "address" to address, "phone" to phone, "email" to email,
    "vatNo" to vatNo, "bankDetails" to bankDetails, "terms" to terms, "vatRate" to vatRate,
    "whatsapp" to whatsapp
)

/**
 * Only name, terms and vatRate fall back to the BusinessInfo() defaults; the other fields fall
 * back to "". A missing vatRate keeps the default, but a non-numeric vatRate string becomes 0.0
 * through asDouble.
 */
fun businessFrom(doc: DocumentSnapshot?): BusinessInfo {
    if (doc == null || !doc.exists()) return BusinessInfo()
    val defaults = BusinessInfo()
    return BusinessInfo(
        name = doc.getString("name") ?: defaults.name,
        address = doc.getString("address") ?: "",
        phone = doc.getString("phone") ?: "",
        email = doc.getString("email") ?: "",
        vatNo = doc.getString("vatNo") ?: "",
        bankDetails = doc.getString("bankDetails") ?: "",
        terms = doc.getString("terms") ?: defaults.terms,
        vatRate = doc.get("vatRate")?.asDouble() ?: defaults.vatRate,
        whatsapp = doc.getString("whatsapp") ?: ""
    )
}

/**
 * A missing document or missing fields give empty strings.
 */
fun notifyFrom(doc: DocumentSnapshot?): NotifyCfg {
    if (doc == null || !doc.exists()) return NotifyCfg()
    return NotifyCfg(
        ntfyTopic = doc.getString("ntfyTopic") ?: "",
        notifyEmail = doc.getString("notifyEmail") ?: "",
        emailjsService = doc.getString("emailjsService") ?: "",
        emailjsTemplate = doc.getString("emailjsTemplate") ?: "",
        emailjsKey = doc.getString("emailjsKey") ?: ""
    )
}

fun DocumentSnapshot.toCustomer(): Customer = Customer(
    id = id,
    name = getString("name") ?: "",
    phone = getString("phone") ?: "",
    email = getString("email") ?: "",
    address = getString("address") ?: ""
)

/**
 * The email is lowercased but not trimmed here, unlike the account and order writers.
 */
fun Customer.toMap(): Map<String, String> = mapOf(
    "name" to name, "phone" to phone, "email" to email.lowercase(), "address" to address
)

/**
 * dueDate stays nullable, so a missing due date is kept distinct. Every other timestamp reads as
 * 0L when missing.
 */
fun DocumentSnapshot.toOrder(): Order = Order(
    id = id,
    orderNo = getString("orderNo") ?: "",
    customerUid = getString("customerUid") ?: "",
    customerId = getString("customerId") ?: "",
    customerName = getString("customerName") ?: "",
    customerPhone = getString("customerPhone") ?: "",
    customerEmail = getString("customerEmail") ?: "",
    customerAddress = getString("customerAddress") ?: "",
    title = getString("title") ?: "",
    description = getString("description") ?: "",
    stageId = getString("stageId") ?: "",
    stageName = getString("stageName") ?: "",
    dueDate = getLong("dueDate"),
    assignedTo = getString("assignedTo") ?: "",
    assignedName = getString("assignedName") ?: "",
    createdAt = getLong("createdAt") ?: 0L,
    updatedAt = getLong("updatedAt") ?: 0L,
    updatedBy = getString("updatedBy") ?: "",
    createdBy = getString("createdBy") ?: "",
    quoteStatus = getString("quoteStatus") ?: "",
    quoteNote = getString("quoteNote") ?: "",
    lastCustomerMsgAt = getLong("lastCustomerMsgAt") ?: 0L,
    lastCustomerMsg = getString("lastCustomerMsg") ?: "",
    lastStaffMsgAt = getLong("lastStaffMsgAt") ?: 0L,
    accountId = getString("accountId") ?: "",
    accountName = getString("accountName") ?: "",
    storeId = getString("storeId") ?: "",
    storeName = getString("storeName") ?: "",
    completedAt = getLong("completedAt") ?: 0L,
    findings = getString("findings") ?: "",
    resolution = getString("resolution") ?: ""
)

/**
 * Holds only the descriptive, customer, assignment and account/store fields. Stage, timestamps,
 * quote, message, completion, findings and resolution fields are not included. The customer email
 * is trimmed and lowercased.
 */
fun Order.detailsMap(): Map<String, Any?> = mapOf(
    "orderNo" to orderNo, "customerUid" to customerUid,
    "customerId" to customerId, "customerName" to customerName,
    "customerPhone" to customerPhone, "customerEmail" to customerEmail.trim().lowercase(),
    "customerAddress" to customerAddress, "title" to title,
    "description" to description, "dueDate" to dueDate,
    "assignedTo" to assignedTo, "assignedName" to assignedName,
    "accountId" to accountId, "accountName" to accountName,
    "storeId" to storeId, "storeName" to storeName
)

/**
 * Missing fields read as "" or 0L.
 */
fun DocumentSnapshot.toInternal(): Internal = Internal(
    notes = getString("notes") ?: "",
    lastQueryAt = getLong("lastQueryAt") ?: 0L,
    lastQueryUid = getString("lastQueryUid") ?: "",
    lastQueryBy = getString("lastQueryBy") ?: "",
    lastQueryText = getString("lastQueryText") ?: "",
    timeMinutes = getLong("timeMinutes") ?: 0L,
    timerStart = getLong("timerStart") ?: 0L,
    timerUid = getString("timerUid") ?: "",
    timerBy = getString("timerBy") ?: ""
)

/** Lines without an id get a short random one. */
private fun linesFrom(v: Any?): List<QuoteLine> =
    v.asMapList().map {
        // A stored id is kept so that the line keeps its identity across reads.
        val raw = it["id"].asStr()
        // The random id is made anew on every read. A line without a stored id therefore gets a
        // different id each time it is loaded, until Pricing.toMap writes one back.
        QuoteLine(
            id = if (raw.isBlank()) UUID.randomUUID().toString().take(8) else raw,
            description = it["description"].asStr(),
            qty = it["qty"].asDouble(),
            unit = it["unit"].asDouble()
        )
    }

/**
 * A missing document gives an empty Pricing(); a missing discount reads as 0.0.
 */
fun pricingFrom(doc: DocumentSnapshot?): Pricing {
    if (doc == null || !doc.exists()) return Pricing()
    return Pricing(lines = linesFrom(doc.get("lines")), discount = doc.get("discount").asDouble())
}

fun Pricing.toMap(): Map<String, Any?> = mapOf(
    "lines" to lines.map {
        mapOf(
            "id" to it.id,
            "description" to it.description, "qty" to it.qty, "unit" to it.unit
        )
    },
    "discount" to discount
)

/**
 * Returns null when no document exists, so "not yet sent" is distinct from a quote whose totals
 * are zero. The stored totals are read as saved and are not recomputed from the lines.
 */
fun quoteFrom(doc: DocumentSnapshot?): QuoteSnap? {
    if (doc == null || !doc.exists()) return null
    return QuoteSnap(
        lines = linesFrom(doc.get("lines")),
        subtotal = doc.get("subtotal").asDouble(),
        discount = doc.get("discount").asDouble(),
        vat = doc.get("vat").asDouble(),
        vatRate = doc.get("vatRate").asDouble(),
        total = doc.get("total").asDouble(),
        sentAt = doc.getLong("sentAt") ?: 0L,
        sentBy = doc.getString("sentBy") ?: ""
    )
}

fun DocumentSnapshot.toStageEvent(): StageEvent =
    StageEvent(
        id = id,
        stageId = getString("stageId") ?: "",
        stageName = getString("stageName") ?: "",
        byName = getString("byName") ?: "",
        at = getLong("at") ?: 0L,
        note = getString("note") ?: ""
    )

/**
 * Arguments are positional, so their order must match OrderPhoto's constructor. A missing blob
 * gives an empty byte array, and a missing kind gives "Before".
 */
fun DocumentSnapshot.toPhoto(): OrderPhoto =
    OrderPhoto(
        id,
        getString("kind") ?: "Before",
        getString("caption") ?: "",
        getBlob("data")?.toBytes() ?: ByteArray(0),
        getString("byName") ?: "",
        getLong("createdAt") ?: 0L
    )

/** Subtotal, discount, VAT and total; the discount never takes the taxable amount below zero. */
fun computeTotals(pricing: Pricing, vatRate: Double): Totals {
    val subtotal = pricing.lines.sumOf { it.qty * it.unit }
    val taxable = (subtotal - pricing.discount).coerceAtLeast(0.0)
    val vat = taxable * vatRate / 100.0
    return Totals(subtotal, pricing.discount, vat, taxable + vat)
}

/**
 * behindDays defaults to 2 and is clamped to 0..60, so a stored 90 becomes 60 and -3 becomes 0.
 * The alert is off unless behindOn is stored as true.
 */
fun behindFrom(doc: DocumentSnapshot?): BehindAlert {
    if (doc == null || !doc.exists()) return BehindAlert()
    return BehindAlert(
        on = doc.getBoolean("behindOn") ?: false,
        days = (doc.getLong("behindDays") ?: 2L).toInt().coerceIn(0, 60),
        readyStageId = doc.getString("readyStageId") ?: ""
    )
}
