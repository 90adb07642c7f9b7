/*
 * Stand-in for the app's own HTTP backend, which can't be had here. A small working server on
 * this machine: it keeps its state in memory (users, sessions, and what each area adds), computes
 * every answer from what the app sent and what it holds, and has only the endpoints the app calls.
 * Answers use the app's envelope {errcode, message, data}; the session is a cookie that the app
 * sends back as both the Cookie and the token header.
 *
 * Run on its own:  mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.backend.Backend
 * (port from -Dbackend.port, default 18080).
 */
package stub.backend

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

class Backend(port: Int) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = HashMap<String, (Call) -> Reply>()
    private val rawRoutes = ArrayList<Pair<String, (Call) -> Reply>>()

    /** The users, by phone number, and the sessions (cookie value to phone). */
    val users = LinkedHashMap<String, Account>()
    val sessions = HashMap<String, String>()
    private var nextUserId = 1000

    val accounts = Accounts(this)
    val records = Records(this)
    val analysis = Analysis(this)
    val profile = Profile(this)
    val sharing = Sharing(this)
    val voices = Voices(this)
    val devices = Devices(this)

    val port: Int get() = server.address.port
    val root: String get() = "http://127.0.0.1:$port/"
    val url: String get() = "${root}app/"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): Backend = apply { server.start() }

    fun stop() = server.stop(0)

    /** An endpoint under /app/ (path without the leading "app/"). */
    fun route(path: String, handler: (Call) -> Reply) {
        routes[path] = handler
    }

    /** A handler for every path that starts with prefix (outside /app/, e.g. stored files). */
    fun rawRoute(prefix: String, handler: (Call) -> Reply) {
        rawRoutes += prefix to handler
    }

    fun newAccount(phone: String, passwordMd5Md5: String): Account =
        Account((nextUserId++).toString(), phone, passwordMd5Md5).also { users[phone] = it }

    fun openSession(account: Account): String =
        UUID.randomUUID().toString().replace("-", "").also { sessions[it] = account.phone }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val call = Call(exchange, this)
            val path = exchange.requestURI.path
            val handler = if (path.startsWith("/app/")) routes[path.removePrefix("/app/")]
            else rawRoutes.firstOrNull { path.startsWith(it.first) }?.second
            log("${exchange.requestMethod} $path ${call.params.mapValues { it.value.take(80) }}")
            handler?.invoke(call) ?: Reply(404, "not found".toByteArray(), "text/plain")
        } catch (e: SessionExpired) {
            // The app reads an unknown session both ways: HTTP 419 and errcode 419 in the body.
            Reply.fail(419, "登录过期,请重新登录").copy(status = 419)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply.fail(500, e.toString())
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    companion object {
        fun log(text: String) = println("[backend] $text")

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend(System.getProperty("backend.port", "18080").toInt()).start()
            log("listening on ${backend.url}")
            Thread.currentThread().join()
        }
    }
}

/** A user of the backend. */
class Account(val id: String, val phone: String, var password: String) {
    val fields = JSONObject()
}

class SessionExpired : Exception()

/** One request: its parameters (query, form or multipart fields), files, headers and session. */
class Call(private val exchange: HttpExchange, private val backend: Backend) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val headers = exchange.requestHeaders
    val body: ByteArray = exchange.requestBody.readBytes()
    val params = LinkedHashMap<String, String>()
    val files = LinkedHashMap<String, Pair<String, ByteArray>>()

    init {
        exchange.requestURI.rawQuery?.let { decodeForm(it) }
        val type = headers.getFirst("Content-Type").orEmpty()
        when {
            type.startsWith("multipart/form-data") -> decodeMultipart(type.substringAfter("boundary=").trim('"'))
            type.startsWith("application/x-www-form-urlencoded") || (method == "POST" && type.isEmpty()) ->
                decodeForm(String(body))
            type.startsWith("application/json") && body.isNotEmpty() && body[0] == '{'.code.toByte() ->
                JSON.parseObject(String(body)).forEach { (k, v) -> params[k] = v.toString() }
        }
    }

    operator fun get(name: String): String = params[name].orEmpty()

    /** The session value the app sent back (token header, else the Cookie). */
    val session: String
        get() = (headers.getFirst("token")?.takeIf { it.isNotEmpty() } ?: headers.getFirst("Cookie").orEmpty())
            .substringAfter("=").substringBefore(";").trim()

    /** The signed-in user; an unknown session ends the call as expired. */
    val user: Account
        get() = backend.sessions[session]?.let { backend.users[it] } ?: throw SessionExpired()

    private fun decodeForm(text: String) {
        text.split('&').filter { it.isNotEmpty() }.forEach {
            params[URLDecoder.decode(it.substringBefore('='), "UTF-8")] =
                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }

    private fun decodeMultipart(boundary: String) {
        val text = String(body, Charsets.ISO_8859_1)
        text.split("--$boundary").forEach { part ->
            val head = String(part.substringBefore("\r\n\r\n", "").toByteArray(Charsets.ISO_8859_1))
            if (head.isEmpty()) return@forEach
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (filename != null) files[name] = filename to content else params[name] = String(content, Charsets.UTF_8)
        }
    }
}

/** An answer: the envelope, or raw bytes. */
data class Reply(
    val status: Int,
    val body: ByteArray,
    val contentType: String = "application/json;charset=utf-8",
    val headers: Map<String, String> = emptyMap()
) {
    companion object {
        fun ok(data: Any? = JSONObject(), message: String = "success") = envelope(0, message, data)

        fun fail(errcode: Int, message: String) = envelope(errcode, message, JSONObject())

        private fun envelope(errcode: Int, message: String, data: Any?) = Reply(
            200,
            JSONObject().fluentPut("errcode", errcode).fluentPut("message", message).fluentPut("data", data)
                .toJSONString().toByteArray()
        )

        fun bytes(body: ByteArray, type: String) = Reply(200, body, type)
    }
}
