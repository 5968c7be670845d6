// Stand-in for the fog-lamp controller: its WebSocket server (ws://127.0.0.1:81/), commands, relays and firmware upload.
package standin.lamp

import aab.ru.foglamp.BuildConfig
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * The lamp controller. Sends its status (LampState.toJson) on connect, after every command frame and
 * every [statusPeriodMs] (the app drops a link that is silent for 5 s); applies the app's command
 * frames {"command": code, "value": [strings]}; takes a firmware image packet by packet.
 *
 * @param port TCP port on 127.0.0.1 (0 picks a free one; read [port] after [start]).
 * @param factory factory settings: the initial state, and what SetDefault / SetSSIDDefault restore.
 * @param delayUnitMs length of one DelayOffRelay unit (a second on the lamp; tests may shorten it).
 */
class LampStandIn(
    port: Int = 81,
    val factory: LampState = LampState(),
    private val statusPeriodMs: Long = 1000,
    private val delayUnitMs: Long = 1000,
) {
    data class Command(val code: Long, val value: List<String>)

    /** Outcome of the last firmware upload; [image] is kept only when it checked out. */
    class UploadResult(val size: Long, val crc32: Long, val ok: Boolean, val image: ByteArray?)

    private class Upload(val conn: WebSocket, val size: Int, val crc32: Long) {
        val image = ByteArray(size)
        var next = 0
        var retries = 0
        fun dataLength(index: Int) = minOf(PACKET_DATA, size - index * PACKET_DATA)
    }

    @Volatile var state: LampState = factory
        private set
    @Volatile var lastUpload: UploadResult? = null
        private set
    @Volatile var packetsReceived = 0
        private set
    private val commands = CopyOnWriteArrayList<Command>()
    /** Every command frame received, in order. */
    val received: List<Command> get() = commands
    val uploadInProgress: Boolean get() = upload != null
    val clientCount: Int get() = server?.connections?.size ?: 0
    var port: Int = port
        private set
    /** Called with a line for each frame handled; main prints them. */
    var log: (String) -> Unit = {}

    private val lock = Any()
    private var server: WebSocketServer? = null
    private var timer: ScheduledExecutorService? = null
    private val offTimers = HashMap<String, ScheduledFuture<*>>()
    private var upload: Upload? = null

    // SetSSIDDefault, SetSerialNumber, SetDate, SetMAC, ResetMAC, as the app's build defines them.
    private val arrCode = BuildConfig.arrCode

    fun start(): LampStandIn {
        check(server == null) { "already started" }
        val started = CountDownLatch(1)
        var failure: Exception? = null
        val s = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
            override fun onStart() = started.countDown()
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                if (handshake.resourceDescriptor.substringBefore('?') != "/") {
                    conn.close(1008, "no such path"); return
                }
                conn.send(state.toJson().toString())
            }
            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
                synchronized(lock) { if (upload?.conn === conn) upload = null }
            }
            override fun onMessage(conn: WebSocket, message: String) = onText(conn, message)
            override fun onMessage(conn: WebSocket, message: ByteBuffer) = onPacket(conn, message)
            override fun onError(conn: WebSocket?, ex: Exception) {
                if (conn == null) { failure = ex; started.countDown() }
                log("error: $ex")
            }
        }
        s.isReuseAddr = true
        s.start()
        if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
            runCatching { s.stop(100) }
            throw IllegalStateException("lamp stand-in could not listen on 127.0.0.1:$port", failure)
        }
        port = s.port
        server = s
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "lamp-timer").apply { isDaemon = true } }.also {
            if (statusPeriodMs > 0) it.scheduleAtFixedRate({ broadcast() }, statusPeriodMs, statusPeriodMs, TimeUnit.MILLISECONDS)
        }
        return this
    }

    fun stop() {
        timer?.shutdownNow(); timer = null
        server?.stop(1000); server = null
        synchronized(lock) { offTimers.clear(); upload = null }
    }

    /** Sends the current status to every client. */
    fun broadcast() {
        val json = state.toJson().toString()
        server?.connections?.forEach { if (it.isOpen) it.send(json) }
    }

    private fun onText(conn: WebSocket, text: String) {
        val cmd = try {
            val o = Json.parseToJsonElement(text).jsonObject
            Command(o.getValue("command").jsonPrimitive.longOrNull!!,
                (o["value"] as? JsonArray ?: JsonArray(emptyList())).map { it.jsonPrimitive.content })
        } catch (e: Exception) {
            log("ignored frame: $text"); return
        }
        commands.add(cmd)
        log("command 0x${cmd.code.toString(16)} ${cmd.value}")
        synchronized(lock) { apply(conn, cmd) }
        broadcast()
    }

    /** Applies one command under [lock]. Values that don't fit the lamp's fields leave the state as it is. */
    private fun apply(conn: WebSocket, cmd: Command) {
        val v = cmd.value
        val byte = v.firstOrNull()?.trim()?.toIntOrNull()?.takeIf { it in 0..255 }  // settings are u8 on the lamp
        val flag = byte?.takeIf { it <= 1 }?.let { it == 1 }
        val s = state
        when (cmd.code) {
            0x1000L -> relay("Left", v.firstOrNull())
            0x1001L -> relay("Right", v.firstOrNull())
            0x1002L -> relay("Both", v.firstOrNull())
            0x4000L -> byte?.let { state = s.copy(delayOffRelay = it) }
            0x4001L -> flag?.let { state = s.copy(reverse = it) }
            0x4002L -> flag?.let { state = s.copy(night = it) }
            0x4003L -> byte?.let { state = s.copy(delayReconnect = it) }
            0x4004L -> byte?.let { state = s.copy(countReconnect = it) }
            in 0x6000L..0x6002L -> byte?.let { b -> state = s.copy(angleWheel = s.angleWheel.toMutableList().also { it[(cmd.code - 0x6000).toInt()] = b }) }
            in 0x7000L..0x7002L -> byte?.let { b -> state = s.copy(speed = s.speed.toMutableList().also { it[(cmd.code - 0x7000).toInt()] = b }) }
            0x8000L -> state = s.withDefaultSettings(factory)
            0x2000L -> if (v.size >= 2 && v[0].length in 1..32 && v[1].length in 8..63) state = s.copy(ssid = v[0], password = v[1])
            arrCode[0] -> state = s.copy(ssid = factory.ssid, password = factory.password)
            arrCode[1] -> v.firstOrNull()?.takeIf { it.isNotBlank() && it.length <= 10 }?.let { state = s.copy(serialNumber = it) }
            arrCode[2] -> v.firstOrNull()?.takeIf { it.isNotBlank() && it.length <= 17 }?.let { state = s.copy(date = it) }
            arrCode[3] -> state = s.copy(macMemory = s.mac)
            arrCode[4] -> state = s.copy(macMemory = "")
            0x9999L -> reset()
            0xFEDCL -> startUpload(conn, v)
            else -> log("unknown command ${cmd.code}")
        }
    }

    /** "1" switches on, "0" off; a side switched on goes off by itself after DelayOffRelay units (0: never). Both stays until "0". */
    private fun relay(side: String, value: String?) {
        val on = when (value?.trim()) { "1" -> true; "0" -> false; else -> return }
        val s = state
        state = when (side) {
            "Left" -> s.copy(left = on, both = s.both && on)
            "Right" -> s.copy(right = on, both = s.both && on)
            else -> s.copy(left = on, right = on, both = on)
        }
        val sides = if (side == "Both") listOf("Left", "Right") else listOf(side)
        sides.forEach { offTimers.remove(it)?.cancel(false) }
        val delay = state.delayOffRelay * delayUnitMs
        if (on && side != "Both" && delay > 0) {
            offTimers[side] = timer?.schedule(Runnable {
                synchronized(lock) {
                    offTimers.remove(side)
                    if (state.both) return@Runnable
                    state = if (side == "Left") state.copy(left = false) else state.copy(right = false)
                }
                log("relay $side off after ${state.delayOffRelay}")
                broadcast()
            }, delay, TimeUnit.MILLISECONDS) ?: return
        }
    }

    /** A restart: relays off, upload dropped, every client disconnected; settings stay, and new connections get them. */
    private fun reset() {
        offTimers.values.forEach { it.cancel(false) }; offTimers.clear()
        upload = null
        state = state.copy(left = false, right = false, both = false)
        server?.connections?.forEach { it.close(1001, "reset") }
    }

    private fun startUpload(conn: WebSocket, v: List<String>) {
        val size = v.getOrNull(0)?.trim()?.toLongOrNull()
        val crc = v.getOrNull(1)?.trim()?.toLongOrNull()
        if (size == null || size !in 1..MAX_IMAGE || crc == null || crc !in 0..0xFFFFFFFFL) {
            upload = null
            lastUpload = UploadResult(size ?: -1, crc ?: -1, false, null)
            send(conn, UPDATE_ERROR); return
        }
        upload = Upload(conn, size.toInt(), crc)
        send(conn, UPDATE_PACK_NUMBER, "0")
    }

    /** One firmware packet: [index u32 BE][dataLen u32 BE][data][CRC32 u32 BE of the bytes before it]. */
    private fun onPacket(conn: WebSocket, buf: ByteBuffer): Unit = synchronized(lock) {
        packetsReceived++
        val up = upload?.takeIf { it.conn === conn } ?: return send(conn, UPDATE_NOT_MODE)
        val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
        val b = ByteBuffer.wrap(bytes)
        val len = if (bytes.size >= 12) b.getInt(4) else -1
        val good = len == up.dataLength(up.next) && bytes.size == 12 + len && b.getInt(0) == up.next &&
            (b.getInt(8 + len).toLong() and 0xFFFFFFFFL) == crc32(bytes, 8 + len)
        log("packet ${if (bytes.size >= 4) b.getInt(0) else -1} (${bytes.size} bytes) ${if (good) "ok" else "bad"}")
        if (!good) {
            if (++up.retries > MAX_RETRIES) finishUpload(up, false) else send(conn, UPDATE_PACK_NUMBER, "${up.next}")
            return
        }
        up.retries = 0
        System.arraycopy(bytes, 8, up.image, up.next * PACKET_DATA, len)
        up.next++
        if (up.next * PACKET_DATA.toLong() < up.size) send(conn, UPDATE_PACK_NUMBER, "${up.next}")
        else finishUpload(up, crc32(up.image, up.size) == up.crc32)
    }

    // The image carries no version the lamp can read, so Device.Version stays as it is.
    private fun finishUpload(up: Upload, ok: Boolean) {
        upload = null
        lastUpload = UploadResult(up.size.toLong(), up.crc32, ok, if (ok) up.image else null)
        log("firmware ${up.size} bytes: ${if (ok) "ok" else "error"}")
        send(up.conn, if (ok) UPDATE_END else UPDATE_ERROR)
    }

    private fun send(conn: WebSocket, code: Long, vararg value: String) {
        if (conn.isOpen) conn.send(buildJsonObject {
            put("command", code); putJsonArray("value") { value.forEach { add(it) } }
        }.toString())
    }

    private fun crc32(bytes: ByteArray, length: Int) = CRC32().apply { update(bytes, 0, length) }.value

    companion object {
        const val UPDATE_PACK_NUMBER = 0xF000L
        const val UPDATE_ERROR = 0xF111L
        const val UPDATE_NOT_MODE = 0xF222L
        const val UPDATE_END = 0xF999L
        const val PACKET_DATA = 500
        const val MAX_RETRIES = 3
        const val MAX_IMAGE = 16L * 1024 * 1024
    }
}
