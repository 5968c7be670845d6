package aab.ru.foglamp

import android.app.Application
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * Checks [cond], running [step] between checks, and fails after [timeoutMs] of real time: the lamp and
 * update-server stand-ins and the IO dispatcher run on threads of their own.
 */
fun waitFor(what: String, timeoutMs: Long = 30_000, step: () -> Unit = { idleMainLooper() }, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        step()
    }
}

/** Runs [ms] of the main looper's clock, then gives the other threads a moment. */
fun idleMainLooper(ms: Long = 50) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    Thread.sleep(20)
}

/**
 * The system hands every network callback the app registered (WiFiAPI10 asks for the lamp's Wi-Fi) a network,
 * with a loopback /24 link address unless [withLink] is false, so discovery finds the lamp stand-in.
 */
fun giveLoopbackNetwork(withLink: Boolean = true): Network {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val network = ShadowNetwork.newInstance(100)
    val link = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 24)) }
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        .forEach { it.onAvailable(network); if (withLink) it.onLinkPropertiesChanged(network, link) }
    return network
}
