// Host stand-in: Robolectric playing the head unit's launcher, with the lamp, update-server and car stand-ins around the app.
package standin.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.text.Html
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.ecarx.xui.adaptapi.car.SimulatedCar
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import standin.lamp.LampStandIn
import standin.update.UpdateServer

/**
 * Runs the app as the head unit would (README, "Start"); not part of `mvn test` (surefire excludes it).
 * System properties: host.sensors (timed car values, default stubs/host/drive.csv), host.seconds (how long the
 * main looper runs, default 60), host.every (seconds between screenshots, default 10), host.out (default target/host).
 * It only hosts: it never taps, types or agrees to anything on the user's behalf.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
class AppHost {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val out = File(System.getProperty("host.out", "target/host")).absoluteFile

    private class SensorValue(val timeMs: Long, val sensor: String, val value: String)

    private fun readDrive(file: File): List<SensorValue> = file.readLines().map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("time_ms") }
        .map { line -> line.split(',').map { it.trim() }.let { SensorValue(it[0].toLong(), it[1], it[2]) } }
        .sortedBy { it.timeMs }

    private fun applyToCar(v: SensorValue) {
        when (v.sensor) {
            "speed" -> SimulatedCar.setSpeed(v.value.toFloat())
            "angle" -> SimulatedCar.setSteeringAngle(v.value.toFloat())
            "gear" -> SimulatedCar.setGear(v.value.toInt())
            "daynight" -> SimulatedCar.setDayNight(v.value.toInt())
            "ignition" -> SimulatedCar.setIgnition(v.value.toInt())
            else -> error("unknown sensor '${v.sensor}' (speed, angle, gear, daynight, ignition)")
        }
        println("host: car ${v.sensor} = ${v.value} at ${v.timeMs} ms")
    }

    @Test
    fun run() {
        val seconds = System.getProperty("host.seconds", "60").toLong()
        val every = System.getProperty("host.every", "10").toLong().coerceAtLeast(1)
        val drive = readDrive(File(System.getProperty("host.sensors", "stubs/host/drive.csv")))
        out.mkdirs()
        out.listFiles { f -> f.name.startsWith("screen-") }?.forEach { it.delete() }
        println("host: screenshots and screen texts go to $out (screen-NN.png, screen-NN.txt every $every s)")

        // The network outside the car: the update stand-in answers for the cloud disk and the internet probe.
        val updates = UpdateServer.startShared(File("stubs/update-server/data"))
        if (System.getProperty("foglamp.dns.ip") == null) {
            System.setProperty("foglamp.dns.ip", "127.0.0.1"); System.setProperty("foglamp.dns.port", "${updates.port}")
        }
        val lamp = LampStandIn(port = 81).apply { log = { println("lamp: $it") } }.start()
        val network = Network()
        val services = Services()
        var activity: org.robolectric.android.controller.ActivityController<out Activity>? = null
        try {
            // Frames come with the looper's clock (vsync every 15 ms of it), as on a screen, not all at once on idle.
            ShadowChoreographer.setPaused(true)
            // What a user grants when the app asks.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            var next = 0
            while (next < drive.size && drive[next].timeMs <= 0) applyToCar(drive[next++])

            // The launcher starts the manifest's MAIN/LAUNCHER activity.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no launcher activity in the manifest")
            println("host: launching ${launch.component?.flattenToShortString()}")
            activity = launchActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)

            val looper = shadowOf(Looper.getMainLooper())
            val t0 = System.currentTimeMillis()
            var clock = t0
            var shot = 0
            while (true) {
                val now = System.currentTimeMillis()
                val elapsed = now - t0
                while (next < drive.size && drive[next].timeMs <= elapsed) applyToCar(drive[next++])
                network.answerNewCallbacks()
                services.runRequests()
                // The looper's clock follows real time, in steps of at most 100 ms (after a slow screenshot it catches up).
                val step = minOf(now - clock, 100)
                looper.idleFor(Duration.ofMillis(step))
                clock += step
                // The first screenshot after a second (the first frames), then every `every` seconds, and at the end.
                if (elapsed >= maxOf(1000, shot * every * 1000) || elapsed >= seconds * 1000) capture(shot++, elapsed)
                if (elapsed >= seconds * 1000) break
                if (now - clock < 100) Thread.sleep(20)
            }
        } finally {
            runCatching { activity?.pause()?.stop()?.destroy() }
            services.destroyAll()
            lamp.stop()
            updates.stop()
            SimulatedCar.reset()
            println("host: done; screenshots and texts in $out")
        }
    }

    private fun <T : Activity> launchActivity(cls: Class<T>, intent: Intent) =
        Robolectric.buildActivity(cls, intent).setup()

    /** The head unit's Wi-Fi: every network callback the app registers gets a network with a loopback /24 link. */
    private inner class Network {
        private val network = ShadowNetwork.newInstance(100)
        private val link = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 24)) }
        private var answered = emptySet<ConnectivityManager.NetworkCallback>()

        fun answerNewCallbacks() {
            val current = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.toSet()
            val new = current - answered
            if (new.isNotEmpty()) println("host: Wi-Fi network with link 127.0.0.1/24 given to ${new.size} new network callback(s)")
            new.forEach { it.onAvailable(network); it.onLinkPropertiesChanged(network, link) }
            answered = current
        }
    }

    /** The system side of startForegroundService/stopService: Robolectric only records them, so the host runs them. */
    private inner class Services {
        private val running = LinkedHashMap<String, ServiceController<out Service>>()
        private var startId = 0

        private fun <T : Service> build(cls: Class<T>, intent: Intent) = Robolectric.buildService(cls, intent).create()

        fun runRequests() {
            val shadowApp = shadowOf(app)
            while (true) {
                val intent = shadowApp.nextStartedService ?: break
                val name = intent.component?.className ?: continue
                val controller = running.getOrPut(name) {
                    println("host: starting service $name")
                    build(Class.forName(name).asSubclass(Service::class.java), intent)
                }
                controller.withIntent(intent).startCommand(0, ++startId)
            }
            while (true) {
                val intent = shadowApp.nextStoppedService ?: break
                running.remove(intent.component?.className)?.let { println("host: stopping service ${intent.component?.className}"); it.destroy() }
            }
            running.entries.removeAll { (name, c) ->
                shadowOf(c.get()).isStoppedBySelf.also { if (it) { println("host: service $name stopped itself"); c.destroy() } }
            }
        }

        fun destroyAll() { running.values.forEach { runCatching { it.destroy() } }; running.clear() }
    }

    /** The window manager's root views (activity, dialogs, popups), bottom to top, with their layout params. */
    private fun windows(): List<Pair<View, WindowManager.LayoutParams>> {
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
        val views = ReflectionHelpers.getField<List<View>>(global, "mViews").toList()
        val params = ReflectionHelpers.getField<List<WindowManager.LayoutParams>>(global, "mParams").toList()
        return views.zip(params).filter { (v, _) -> v.isShown && v.width > 0 && v.height > 0 }
    }

    /** Writes what the screen shows: the windows composed as the window manager lays them out, and their texts. */
    private fun capture(n: Int, elapsedMs: Long) {
        val name = "screen-%02d".format(n)
        val wins = windows()
        val screen = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.BLACK) }
        val frame = Rect(0, 0, screen.widthPixels, screen.heightPixels)
        wins.forEachIndexed { i, (view, lp) ->
            if (i > 0 && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = Rect()
            Gravity.apply(if (lp.gravity == 0) Gravity.TOP or Gravity.START else lp.gravity,
                view.width, view.height, frame, lp.x, lp.y, at)
            canvas.save(); canvas.translate(at.left.toFloat(), at.top.toFloat()); view.draw(canvas); drawWebPages(view, canvas)
            canvas.restore()
        }
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = wins.flatMap { (view, _) -> texts(view) }
        File(out, "$name.txt").writeText("# ${elapsedMs / 1000.0} s after launch, ${wins.size} window(s)\n" +
            texts.joinToString("\n", postfix = "\n"))
        println("host: ${"%.1f".format(elapsedMs / 1000.0)} s: $out/$name.png, $name.txt (${texts.size} texts)")
    }

    /** The HTML a WebView was given (Robolectric has no web engine). */
    private fun webPage(v: WebView): String? = (shadowOf(v).lastLoadDataWithBaseURL?.data ?: shadowOf(v).lastLoadData?.data)
        ?.replace(Regex("(?is)<(style|script|title)[^>]*>.*?</\\1>"), "")

    /** Robolectric draws no web pages: the host lays out each WebView's HTML as plain styled text in its place. */
    private fun drawWebPages(v: View, canvas: Canvas) {
        if (v is ViewGroup) (0 until v.childCount).forEach { drawWebPages(v.getChildAt(it), canvas) }
        if (v !is WebView || !v.isShown) return
        val html = webPage(v) ?: return
        // A WebView without a page engine measures 0x0: use the box its parent (e.g. Compose's AndroidView) gives it.
        val box = if (v.width > 0 && v.height > 0) v else (v.parent as? View ?: return)
        if (box.width <= 0) return
        val where = IntArray(2).also { box.getLocationInWindow(it) }
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.LTGRAY; linkColor = Color.rgb(0x79, 0xc4, 0xfc); textSize = 14 * v.resources.displayMetrics.density
        }
        val text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, box.width).build()
        canvas.save()
        canvas.translate(where[0].toFloat(), where[1].toFloat())
        canvas.clipRect(0, 0, box.width, box.height)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun texts(v: View): List<String> = when {
        v is WebView -> listOfNotNull(webPage(v)?.let { "[web page] " + Html.fromHtml(it, Html.FROM_HTML_MODE_COMPACT).toString().trim() })
        v is ViewRootForTest -> v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[field] $it" })
        }.filter { it.isNotBlank() } + (0 until (v as ViewGroup).childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
