package aab.ru.foglamp.services

import aab.ru.foglamp.R
import aab.ru.foglamp.giveLoopbackNetwork
import aab.ru.foglamp.idleMainLooper
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.models.WiFiConnectionInfo
import aab.ru.foglamp.models.fog.FogLampAction
import aab.ru.foglamp.models.fog.FogLampCommandType
import aab.ru.foglamp.receivers.EcarxKeyInfo.Companion.SteeringWheelButtons
import aab.ru.foglamp.waitFor
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.ecarx.xui.adaptapi.car.SimulatedCar
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.lamp.LampStandIn
import standin.lamp.LampState

@RunWith(RobolectricTestRunner::class)
class FogLampServiceTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Nullable so that tearDown stops only a lamp that a test actually started.
     */
    private var lamp: LampStandIn? = null
    private var controller: ServiceController<FogLampService>? = null
    /**
     * Throws until startService or a test assigns controller, so the helpers below need a built
     * service.
     */
    private val service get() = controller!!.get()
    private val repo get() = service.wiFiRepository

    /**
     * The service is destroyed before the lamp stops, and SimulatedCar is a process-wide object.
     * Without reset, its listeners and values would carry into the next test.
     */
    @After
    fun tearDown() {
        controller?.destroy()
        lamp?.stop()
        SimulatedCar.reset()
    }

    /**
     * Runs the write on the service's lifecycleScope and blocks until the coroutine sets the flag,
     * so the following steps see the stored preference.
     */
    private fun setPreference(type: UserPreferencesType) {
        var done = false
        service.lifecycleScope.launch { repo.userPreferencesRepository.setPreferences(type); done = true }
        waitFor("preference $type") { done }
    }

    /**
     * startCommand(0, 0) passes no flags and start id 0. The default preference stamps the current
     * time.
     */
    private fun startService(first: UserPreferencesType = UserPreferencesType.TimeUpdate(System.currentTimeMillis())) {
        controller = Robolectric.buildService(FogLampService::class.java).create().startCommand(0, 0)
        // The main screen stamps lastTimeUpdate (or the wizard saves Wi-Fi): that starts the service's Wi-Fi loop.
        setPreference(first)
        waitFor("a network request") { cm.networkCallbacks.isNotEmpty() }
    }

    /**
     * Robolectric's ConnectivityManager shadow, whose recorded networkCallbacks the tests poll and
     * call directly.
     */
    private val cm get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    private fun startAndJoinLamp(state: LampState = LampState(), first: UserPreferencesType? = null) {
        lamp = LampStandIn(factory = state, statusPeriodMs = 200).start()
        if (first == null) startService() else startService(first)
        giveLoopbackNetwork()
        // init turns true once the service has parsed a status from the lamp, which proves the
        // whole network path works.
        waitFor("the lamp's status") { repo.stateFogLamp.value.init }
    }

    /**
     * Returns null until a notification with ID_NOTIFY has been posted.
     */
    private fun notificationText() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(ID_NOTIFY)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun runsInTheForegroundWithANotificationFollowingWiFi() {
        startService()
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals(CHANNEL_ID_GENERAL, foreground.channelId)
        assertEquals(ID_NOTIFY, shadowOf(service).lastForegroundNotificationId)
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(CHANNEL_ID_GENERAL)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        waitFor("connecting text") { notificationText() == app.getString(R.string.connecting) }
        // withLink = false gives a network without link properties, and that alone must already
        // switch the text to connected.
        val network = giveLoopbackNetwork(withLink = false)
        waitFor("connected text") { notificationText() == app.getString(R.string.connected) }
        // Calling onLost on every registered callback stands in for the system reporting the
        // network gone.
        cm.networkCallbacks.forEach { it.onLost(network) }
        waitFor("disconnected text") { notificationText() == app.getString(R.string.disconnected) }
    }

    @Test
    fun connectRequestsTheNetworkWhenItsCoroutineStartsLater() {
        controller = Robolectric.buildService(FogLampService::class.java).create()
        // Dispatchers.Main (not immediate) runs the connect coroutine only after connectToWiFi has returned.
        val scope = CoroutineScope(Dispatchers.Main)
        repo.connectToWiFi(scope, WiFiConnectionInfo.create(true, true, "", ""))
        waitFor("a network request", timeoutMs = 5000) { cm.networkCallbacks.isNotEmpty() }
        // Cancels the test's own scope so that its coroutine does not outlive the test.
        scope.cancel()
    }

    @Test
    fun aNewWiFiLoopStopsTheOldOneAlsoAfterOtherSettingsChanged() {
        startService()
        val firstLoop = service.jobWiFi!!
        // This changes a setting but not lastTimeUpdate, so on its own it must start no new loop.
        setPreference(UserPreferencesType.ManualMode(true)) // lastTimeUpdate unchanged
        // Waits until the service has applied the first change, so the next one arrives as a
        // separate update.
        waitFor("the setting in the service") { service.userPreferences.manualMode }
        // A new lastTimeUpdate starts a new loop, and the loop captured earlier has to be
        // cancelled.
        setPreference(UserPreferencesType.TimeUpdate(1))
        waitFor("the first loop to stop", timeoutMs = 5000) { firstLoop.isCancelled }
    }

    @Test
    fun joinsTheLampNetworkAndFindsTheLamp() {
        startAndJoinLamp(LampState(mac = "24:6F:28:01:02:03", version = "2.3.4"))
        // The address comes from the loopback link that giveLoopbackNetwork hands out.
        assertEquals("127.0.0.1", repo.stateIPAddress.value.first)
        val fogLamp = repo.stateFogLamp.value
        assertEquals("24:6F:28:01:02:03", fogLamp.device.mac)
        assertEquals("2.3.4", fogLamp.device.version)
    }

    @Test
    fun relayCommandSwitchesTheLampRelay() {
        startAndJoinLamp(LampState(delayOffRelay = 0))
        var sent: Boolean? = null
        service.lifecycleScope.launch {
            // The return value is captured from inside the coroutine and checked only after the
            // relay state changes.
            sent = repo.sendFogLampCommand(FogLampAction(FogLampCommandType.RelayRightControl, listOf("1")))
        }
        waitFor("the relay state") { repo.stateFogLamp.value.stateRelayRight }
        assertEquals(true, sent)
        assertTrue(lamp!!.state.right)
    }

    private val relayCommands get() = lamp!!.received.filter { it.code in 0x1000L..0x1002L }

    /** Lets [ms] of car polling (every 150 ms) run, then waits for frames in flight. */
    private fun drive(ms: Long) {
        // Integer division into 50 ms steps: drive(300) gives 6 steps and drive(1000) gives 20,
        // while less than 50 ms advances nothing. The short sleeps let the lamp's socket threads
        // keep up.
        repeat((ms / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }
    }

    /**
     * The 300 ms of polling lets the service see ignition, day/night, gear and speed before the
     * first steering update arrives.
     */
    private fun carDriving(gear: Int, steering: Float) {
        SimulatedCar.setIgnition(DRIVING); SimulatedCar.setDayNight(NIGHT)
        SimulatedCar.setGear(gear); SimulatedCar.setSpeed(2f)  // 7 km/h, under the lamp's 20
        drive(300)
        SimulatedCar.setSteeringAngle(steering)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun corneringLightGoesOnAfterFiveMatchingUpdates() {
        // A Wi-Fi preference as the first stored value also starts the Wi-Fi loop.
        startAndJoinLamp(LampState(delayOffRelay = 0), UserPreferencesType.WiFi("FogLamp", "foglamp123"))
        // Left turn of 114-126 degrees, over the lamp's 90; the clock stands still, so the car sends only these updates.
        carDriving(DRIVE, 2.0f)
        // Together with the 2.0 set in carDriving, these make four matching updates, and still no
        // relay command may go out.
        listOf(2.05f, 2.1f, 2.15f).forEach { SimulatedCar.setSteeringAngle(it); shadowOf(Looper.getMainLooper()).idle() }
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }
        assertEquals(emptyList<LampStandIn.Command>(), relayCommands)
        // The fifth update. idleMainLooper(0) on every poll delivers the work it posts.
        SimulatedCar.setSteeringAngle(2.2f)
        waitFor("the left relay", timeoutMs = 5000, step = { idleMainLooper(0) }) { lamp!!.state.left && repo.stateFogLamp.value.stateRelayLeft }
        assertEquals(LampStandIn.Command(0x1000, listOf("1")), relayCommands.first())
    }

    @Test
    fun corneringLightRules() {
        // The reverse and night flags make the reversing side-swap and the daylight rule apply.
        startAndJoinLamp(LampState(reverse = true, night = true, delayOffRelay = 0), UserPreferencesType.WiFi("FogLamp", "foglamp123"))
        carDriving(REVERSE, 2.0f)
        drive(1000)
        // Reversing with the lamp's reverse flag: a left turn lights the right side.
        assertEquals(setOf(LampStandIn.Command(0x1001, listOf("1"))), relayCommands.toSet())
        // Applies the change, allows 300 ms for commands it triggers itself, and then requires
        // that a further 1000 ms adds no relay command.
        fun nothingSent(why: String, block: () -> Unit) {
            block(); drive(300)
            val before = relayCommands.size
            drive(1000)
            assertEquals(why, before, relayCommands.size)
        }
        nothingSent("by day with the night flag") { SimulatedCar.setDayNight(DAY) }
        // Night is restored so that only the ignition differs from the driving state.
        nothingSent("when not driving") { SimulatedCar.setIgnition(ON); SimulatedCar.setDayNight(NIGHT) }
        nothingSent("in manual mode") { setPreference(UserPreferencesType.ManualMode(true)); SimulatedCar.setIgnition(DRIVING) }
        nothingSent("with automatic control off") {
            // Manual mode is switched back off, so only the disabled automatic control holds
            // commands back.
            setPreference(UserPreferencesType.AutoControlFogLamp(false)); setPreference(UserPreferencesType.ManualMode(false))
        }
        val before = relayCommands.size
        // Turning automatic control back on with the same car state must resume commands.
        setPreference(UserPreferencesType.AutoControlFogLamp(true))
        drive(1000)
        assertTrue(relayCommands.size > before)
    }

    /**
     * Reads the stored preference, not the service's copy, and blocks until the flow yields its
     * first value.
     */
    private fun manualMode() = runBlocking { repo.userPreferencesRepository.userPreferencesFlow.first().manualMode }

    @Test
    fun chosenSteeringWheelButtonTogglesBothRelaysAndManualMode() {
        startAndJoinLamp()
        setPreference(UserPreferencesType.SteeringWheelButtonClick(SteeringWheelButtons.RSRC.ordinal))
        // A press of a button other than the chosen one must send nothing.
        app.sendBroadcast(Intent("ecarx.intent.action.ECARX_KEY_ISRC_EVENT"))
        drive(1000)
        assertEquals(emptyList<LampStandIn.Command>(), relayCommands)
        // The chosen button switches both relays on and enters manual mode, and a second press
        // reverses both.
        app.sendBroadcast(Intent("ecarx.intent.action.ECARX_KEY_RSRC_EVENT"))
        waitFor("both relays on") { lamp!!.state.both && repo.stateFogLamp.value.stateRelayBoth && manualMode() }
        app.sendBroadcast(Intent("ecarx.intent.action.ECARX_KEY_RSRC_EVENT"))
        waitFor("both relays off") { !lamp!!.state.both && !repo.stateFogLamp.value.stateRelayBoth && !manualMode() }
        // Exactly two relay commands: on, then off.
        assertEquals(listOf(listOf("1"), listOf("0")), relayCommands.map { it.value })
    }

    /**
     * Event codes fed to SimulatedCar's ignition, gear and day/night setters.
     */
    private companion object {
        const val DRIVING = 2097415
        const val ON = 2097413
        const val DRIVE = 2097696
        const val REVERSE = 2097728
        const val DAY = 2101249
        const val NIGHT = 2101250
    }
}
