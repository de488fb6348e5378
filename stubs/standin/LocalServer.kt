// Stand-in for the phone-push (ntfy), mail (EmailJS) and update servers, written for running under Robolectric:
// a small HTTP server on 127.0.0.1 that keeps every request it gets and serves the files put in it.
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object LocalServer {
    /** The system property that Alerts and Updater read: when set, it replaces the scheme and host of their URLs. */
    const val PROPERTY = "tickets.standin"

    class Request(val method: String, val path: String, val body: String) {
        fun json() = JSONObject(body)
    }

    /** Every request received, oldest first: ntfy pushes are POSTs to "/", EmailJS mails POSTs to "/api/v1.0/email/send". */
    val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())

    /** Files served to GET by their name (the URL's last segment), e.g. "version.json"; others get 404. */
    val files = ConcurrentHashMap<String, ByteArray>()

    private var server: HttpServer? = null

    /** Starts the server once, on a free port, points the app at it and returns its base URL. */
    @Synchronized fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { h ->
            h.createContext("/") { ex ->
                requests += Request(ex.requestMethod, ex.requestURI.path, String(ex.requestBody.use { it.readBytes() }))
                val out = if (ex.requestMethod == "GET") files[ex.requestURI.path.substringAfterLast('/')] else "OK".toByteArray()
                ex.sendResponseHeaders(if (out == null) 404 else 200, out?.size?.toLong() ?: -1L)
                ex.responseBody.use { if (out != null) it.write(out) }
            }
            h.start()
            server = h
        }
        return "http://127.0.0.1:${s.address.port}".also { System.setProperty(PROPERTY, it) }
    }

    /** Serves a version.json that names tickets-[versionCode].apk, and that file beside it. */
    fun serveUpdate(versionCode: Int, versionName: String, notes: String, apk: ByteArray = ByteArray(256 * 1024)) {
        files["tickets-$versionCode.apk"] = apk
        files["version.json"] = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("notes", notes).put("apkUrl", "tickets-$versionCode.apk").toString().toByteArray()
    }

    /** Forgets the requests and the files. */
    fun clear() { requests.clear(); files.clear() }

    /** Stops the server; the app then uses its own URLs again. */
    @Synchronized fun stop() { server?.stop(0); server = null; System.clearProperty(PROPERTY) }
}
