// Stand-in for the cloud disk's public-resources API (https://cloud-api.yandex.net/v1/disk/public/resources and its download links) that the app's update check calls.
package standin.update

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Serves the files of [dataDir] under public links, the way the app's YandexParserUpdateURL reads them:
 *
 * - `GET /v1/disk/public/resources?public_key=<public link>` answers the resource's metadata (the fields
 *   YandexResource requires; name, size, md5 and sha256 are computed from the file on every request, and
 *   `file` is this server's own download URL, `https://cloud-api.yandex.net/download/<name>`);
 * - `GET /download/<name>` answers the file's bytes with a Content-Length;
 * - an unknown link (or path) answers a YandexError body `{"message","description","error"}` with 404.
 *
 * Which link serves which file is read from [LINKS_FILE] in [dataDir] (a properties file, key = public
 * link, value = file name in [dataDir]) on every request, so a test may change the folder while it runs.
 *
 * The app's URL is fixed, so the client JVM needs `-Djdk.net.hosts.file=stubs/update-server/hosts` and
 * `-Djavax.net.ssl.trustStore=stubs/update-server/truststore.p12` (password "standin"); see README.md.
 * [start] sets up TLS eagerly (one `createSSLEngine()`), which must happen before Robolectric installs
 * Conscrypt in the same JVM.
 */
class UpdateServer(
    val dataDir: File,
    /** 443 by default; 0 picks a free port (then download links carry the port). */
    val port: Int = DEFAULT_PORT,
    val keyStore: File = File(dataDir.absoluteFile.parentFile, "server.p12"),
    private val keyStorePassword: String = PASSWORD,
    val bindAddress: String = "127.0.0.1",
    /** Host name used in the download links this server hands out. */
    val apiHost: String = API_HOST,
) {
    /** A failure a test can inject into the downloads of one served file (by its file name). */
    sealed class Fault {
        /** The download answers this HTTP status with a YandexError body. */
        data class Status(val code: Int) : Fault()

        /** The download sends transform(file bytes) instead; the metadata still describes the file. */
        class Body(val transform: (ByteArray) -> ByteArray) : Fault()

        /** The download is sent chunked, without a Content-Length. */
        data object NoContentLength : Fault()

        companion object {
            /** Same size, one byte changed: the size check passes, MD5 and SHA-256 do not. */
            val FlipLastByte: Fault = Body { bytes ->
                bytes.copyOf().also { if (it.isNotEmpty()) it[it.size - 1] = (it[it.size - 1].toInt() xor 0xFF).toByte() }
            }
        }
    }

    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    private val faults = ConcurrentHashMap<String, Fault>()
    private val requestLog = CopyOnWriteArrayList<String>()

    /** Every request served so far, as "METHOD /path?query". */
    val requests: List<String> get() = requestLog.toList()

    /** Where each request is reported; set to {} for silence. */
    @Volatile
    var log: (String) -> Unit = { System.err.println("[update-server] $it") }

    /** The bound port (differs from [port] only when [port] is 0); -1 when stopped. */
    val boundPort: Int get() = server?.address?.port ?: -1

    val isRunning: Boolean get() = server != null

    /** The metadata URL the app requests for [publicLink]. */
    fun metadataUrl(publicLink: String): String =
        "${baseUrl()}/v1/disk/public/resources?public_key=${URLEncoder.encode(publicLink, StandardCharsets.UTF_8)}"

    /** The download URL handed out for [fileName]. */
    fun downloadUrl(fileName: String): String = "${baseUrl()}/download/${encodePath(fileName)}"

    fun injectFault(fileName: String, fault: Fault) {
        faults[fileName] = fault
    }

    fun clearFaults() = faults.clear()

    /** The current link index: public link -> file name. */
    fun links(): Map<String, String> {
        val file = File(dataDir, LINKS_FILE)
        if (!file.isFile) return emptyMap()
        val props = Properties()
        file.reader(StandardCharsets.UTF_8).use { props.load(it) }
        return props.stringPropertyNames().associateWith { props.getProperty(it).trim() }
    }

    @Synchronized
    fun start(): UpdateServer {
        check(server == null) { "update server already started" }
        val sslContext = createSslContext()
        // Eager set-up: SunJSSE's lazy initialisation fails if Conscrypt is installed first.
        sslContext.createSSLEngine()
        val s = HttpsServer.create(InetSocketAddress(bindAddress, port), 0)
        s.httpsConfigurator = HttpsConfigurator(sslContext)
        s.createContext("/") { exchange -> handle(exchange) }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "update-server").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
        executor = pool
        log("listening on https://$bindAddress:${s.address.port}/ serving ${dataDir.absolutePath}")
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun createSslContext(): SSLContext {
        val password = keyStorePassword.toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        keyStore.inputStream().use { ks.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, password)
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun baseUrl(): String {
        val p = if (server != null) boundPort else port
        return if (p == 443) "https://$apiHost" else "https://$apiHost:$p"
    }

    // ---- request handling ----

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.rawPath ?: "/"
        val query = exchange.requestURI.rawQuery
        requestLog += "$method $path" + (query?.let { "?$it" } ?: "")
        try {
            exchange.requestBody.use { it.readBytes() }
            val status = when {
                method != "GET" && method != "HEAD" ->
                    sendError(exchange, 405, "MethodNotAllowedError", "Метод не поддерживается.", "Method not allowed.")
                path.trimEnd('/') == RESOURCES_PATH -> resources(exchange, query)
                path.startsWith(DOWNLOAD_PREFIX) -> download(exchange, path.removePrefix(DOWNLOAD_PREFIX))
                else -> sendError(exchange, 404, "NotFoundError", NOT_FOUND_MESSAGE, NOT_FOUND_DESCRIPTION)
            }
            log("$method $path${query?.let { "?$it" } ?: ""} -> $status")
        } catch (e: Exception) {
            log("$method $path failed: $e")
            runCatching { sendError(exchange, 500, "InternalServerError", "Внутренняя ошибка сервера.", e.toString()) }
        } finally {
            exchange.close()
        }
    }

    private fun resources(exchange: HttpExchange, rawQuery: String?): Int {
        val publicKey = queryParam(rawQuery, "public_key")
        if (publicKey.isNullOrBlank()) {
            return sendError(
                exchange, 400, "FieldValidationError",
                "Ошибка проверки поля \"public_key\": Это поле является обязательным.",
                "Error validating field \"public_key\": This field is required."
            )
        }
        val links = links()
        val name = links[publicKey] ?: links[publicKey.trimEnd('/')]
        val file = name?.let { servedFile(it) }
        if (name == null || file == null) {
            return sendError(exchange, 404, "DiskNotFoundError", NOT_FOUND_MESSAGE, NOT_FOUND_DESCRIPTION)
        }
        val bytes = file.readBytes()
        val modified = DATE_FORMAT.format(Instant.ofEpochMilli(file.lastModified()))
        val (mimeType, mediaType) = fileTypes(file.name, bytes)
        val json = jsonObject(
            "antivirus_status" to "clean",
            "public_key" to publicKey,
            "public_url" to publicKey,
            "name" to file.name,
            "created" to modified,
            "modified" to modified,
            "path" to "/",
            "type" to "file",
            "mime_type" to mimeType,
            "media_type" to mediaType,
            "size" to bytes.size.toLong(),
            "md5" to hex("MD5", bytes),
            "sha256" to hex("SHA-256", bytes),
            "file" to downloadUrl(file.name),
        )
        return send(exchange, 200, json.toByteArray(StandardCharsets.UTF_8), JSON_TYPE)
    }

    private fun download(exchange: HttpExchange, rawName: String): Int {
        val name = URLDecoder.decode(rawName.replace("+", "%2B"), StandardCharsets.UTF_8)
        // Only files published under some link are downloadable.
        val file = if (name in links().values) servedFile(name) else null
        if (file == null) {
            return sendError(exchange, 404, "DiskNotFoundError", NOT_FOUND_MESSAGE, NOT_FOUND_DESCRIPTION)
        }
        var bytes = file.readBytes()
        val headers = exchange.responseHeaders
        when (val fault = faults[name]) {
            is Fault.Status -> return sendError(
                exchange, fault.code, "StandInInjectedError", "Ошибка загрузки (вызвана тестом).",
                "Download failure injected by a test (HTTP ${fault.code})."
            )
            is Fault.Body -> bytes = fault.transform(bytes)
            Fault.NoContentLength -> {
                headers.set("Content-Type", fileTypes(file.name, bytes).first)
                exchange.sendResponseHeaders(200, 0) // 0 = chunked, no Content-Length
                if (exchange.requestMethod.uppercase() != "HEAD") exchange.responseBody.use { it.write(bytes) }
                return 200
            }
            null -> {}
        }
        headers.set("Content-Disposition", "attachment; filename=\"${file.name}\"")
        return send(exchange, 200, bytes, fileTypes(file.name, bytes).first)
    }

    /** The file named [name] directly inside [dataDir], if it exists. */
    private fun servedFile(name: String): File? {
        if (name.isEmpty() || name == LINKS_FILE) return null
        val dir = dataDir.canonicalFile
        val file = File(dir, name).canonicalFile
        return file.takeIf { it.parentFile == dir && it.isFile }
    }

    private fun sendError(exchange: HttpExchange, status: Int, error: String, message: String, description: String): Int {
        val json = jsonObject("message" to message, "description" to description, "error" to error)
        return send(exchange, status, json.toByteArray(StandardCharsets.UTF_8), JSON_TYPE)
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, contentType: String): Int {
        exchange.responseHeaders.set("Content-Type", contentType)
        if (exchange.requestMethod.uppercase() == "HEAD" || body.isEmpty()) {
            exchange.sendResponseHeaders(status, -1) // no body; Content-Length: 0
        } else {
            exchange.sendResponseHeaders(status, body.size.toLong()) // sets Content-Length
            exchange.responseBody.use { it.write(body) }
        }
        return status
    }

    companion object {
        const val DEFAULT_PORT = 443
        const val API_HOST = "cloud-api.yandex.net"
        const val PASSWORD = "standin"
        const val LINKS_FILE = "links.properties"
        const val RESOURCES_PATH = "/v1/disk/public/resources"
        const val DOWNLOAD_PREFIX = "/download/"
        private const val JSON_TYPE = "application/json; charset=utf-8"
        private const val NOT_FOUND_MESSAGE = "Не удалось найти запрошенный ресурс."
        private const val NOT_FOUND_DESCRIPTION = "Resource not found."
        private val DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC)

        private var shared: UpdateServer? = null

        /** Starts one server per JVM (two JVMs cannot both bind the port); later calls return it. */
        @JvmStatic
        @Synchronized
        fun startShared(dataDir: File, port: Int = DEFAULT_PORT): UpdateServer =
            shared?.takeIf { it.isRunning } ?: UpdateServer(dataDir, port).start().also { shared = it }

        /** Arguments: [data folder (default stubs/update-server/data)] [port (default 443)] [keystore]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val dataDir = File(args.getOrNull(0) ?: "stubs/update-server/data")
            require(File(dataDir, LINKS_FILE).isFile) { "no $LINKS_FILE in ${dataDir.absolutePath}" }
            val port = args.getOrNull(1)?.toInt() ?: DEFAULT_PORT
            val keyStore = args.getOrNull(2)?.let(::File) ?: File(dataDir.absoluteFile.parentFile, "server.p12")
            val server = UpdateServer(dataDir, port, keyStore).start()
            server.links().toSortedMap().forEach { (link, name) -> server.log("$link -> $name") }
            val done = CountDownLatch(1)
            Runtime.getRuntime().addShutdownHook(Thread { server.stop(); done.countDown() })
            done.await()
        }

        private fun queryParam(rawQuery: String?, name: String): String? =
            rawQuery?.split('&')?.firstNotNullOfOrNull { part ->
                val key = part.substringBefore('=')
                if (URLDecoder.decode(key, StandardCharsets.UTF_8) == name) {
                    URLDecoder.decode(part.substringAfter('=', ""), StandardCharsets.UTF_8)
                } else null
            }

        private fun encodePath(name: String): String =
            URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")

        private fun hex(algorithm: String, bytes: ByteArray): String =
            MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

        private fun isZip(bytes: ByteArray): Boolean =
            bytes.size >= 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte() &&
                bytes[2] == 3.toByte() && bytes[3] == 4.toByte()

        /** (mime_type, media_type) as the disk reports them. */
        private fun fileTypes(name: String, bytes: ByteArray): Pair<String, String> {
            val ext = name.substringAfterLast('.', "").lowercase()
            return when {
                ext == "apk" -> "application/vnd.android.package-archive" to "compressed"
                ext == "json" -> "application/json" to "text"
                ext == "txt" -> "text/plain" to "text"
                isZip(bytes) -> "application/zip" to "compressed"
                else -> "application/octet-stream" to "data"
            }
        }

        private fun jsonObject(vararg fields: Pair<String, Any>): String =
            fields.joinToString(",", "{", "}") { (key, value) ->
                jsonString(key) + ":" + if (value is Number || value is Boolean) value.toString() else jsonString(value.toString())
            }

        private fun jsonString(s: String): String = buildString {
            append('"')
            for (c in s) when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }
    }
}
