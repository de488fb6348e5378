/*
 * Sends ticket notifications as JSON POSTs. newTicket and customerMessage build text from an Order
 * and pass it to pushToPhone (ntfy) and sendEmail (EmailJS). Each of those returns quietly when
 * its NotifyCfg fields are blank; otherwise it launches the request on Repo.appScope with the IO
 * dispatcher. Callers return at once, and failures are only logged.
 */
package com.ixsaro.tickets.data

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * For runs and tests: the system property tickets.standin (a base URL such as http://127.0.0.1:8080, set by the local
 * stand-in in stubs/) replaces the scheme and host of [url]. Unset, the URL stays as written.
 */
internal fun standIn(url: String): String =
    System.getProperty("tickets.standin")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it) } ?: url

object Alerts {
    private const val TAG = "Alerts"

    /**
     * Blocks, so it is called only inside the IO coroutines below. Every exception, including a
     * timeout after 10 seconds, is caught and logged, so callers never see a failure.
     */
    private fun post(url: String, json: JSONObject) {
        var c: HttpURLConnection? = null
        try {
            c = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 10000; readTimeout = 10000
                doOutput = true; setRequestProperty("Content-Type", "application/json")
            }
            c.outputStream.use { it.write(json.toString().toByteArray()) }
            val code = c.responseCode
            if (code !in 200..299) Log.w(TAG, "$url -> $code")
        } catch (e: Exception) { Log.w(TAG, "post $url failed", e) }
        finally { c?.disconnect() }
    }

    fun pushToPhone(cfg: NotifyCfg, title: String, message: String, tags: List<String> = emptyList()) {
        // A blank or whitespace-only topic turns phone pushes off before any coroutine starts.
        val topic = cfg.ntfyTopic.trim(); if (topic.isEmpty()) return
        Repo.appScope.launch(Dispatchers.IO) {
            val body = JSONObject().apply {
                // take shortens text instead of failing: a 150-character title is sent as its
                // first 120 characters.
                put("topic", topic); put("title", title.take(120)); put("message", message.take(1000))
                put("priority", 4); put("tags", JSONArray(tags))
            }
            post(standIn("https://ntfy.sh/"), body)
        }
    }

    fun sendEmail(cfg: NotifyCfg, params: Map<String, String>) {
        if (cfg.emailjsService.isBlank() || cfg.emailjsTemplate.isBlank() || cfg.emailjsKey.isBlank()) return
        Repo.appScope.launch(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("service_id", cfg.emailjsService.trim()); put("template_id", cfg.emailjsTemplate.trim())
                put("user_id", cfg.emailjsKey.trim())
                // The map plus pair adds to_email and replaces any to_email already in params.
                put("template_params", JSONObject((params + ("to_email" to cfg.notifyEmail))))
            }
            post(standIn("https://api.emailjs.com/api/v1.0/email/send"), body)
        }
    }

    fun newTicket(cfg: NotifyCfg, t: Order) {
        val biz = t.bizLabel
        // With bizLabel "Main", orderNo "T-12" and title "Laptop", the head reads "🏬 Main – New
        // ticket T-12: Laptop"; a blank label drops the prefix.
        val head = (if (biz.isNotBlank()) "🏬 $biz – " else "") + "New ticket ${t.orderNo}: ${t.title}"
        // The contact shows the phone, or the email when the phone is blank. Push and email each
        // check their own config, so either can go out alone.
        pushToPhone(cfg, head, "${t.customerName} (${t.customerPhone.ifBlank { t.customerEmail }})\n${t.description}", listOf("computer", "new"))
        sendEmail(cfg, mapOf(
            "ticket_no" to t.orderNo, "title" to t.title, "description" to t.description,
            "customer_name" to (if (biz.isNotBlank()) "${t.customerName} ($biz)" else t.customerName),
            "customer_email" to t.customerEmail, "customer_phone" to t.customerPhone, "link" to ""))
    }

    /**
     * Sends a push only, never an email.
     */
    fun customerMessage(cfg: NotifyCfg, t: Order, text: String) =
        pushToPhone(cfg, "${t.orderNo} – ${t.customerName}${if (t.bizLabel.isNotBlank()) " (${t.bizLabel})" else ""}", text, listOf("speech_balloon"))
}
