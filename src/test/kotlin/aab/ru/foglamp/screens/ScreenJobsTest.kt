/*
 * Runs whole user journeys through MainActivity, its view models and FogLampService, with a lamp
 * server on loopback and the simulated car supplying sensor values. Time is driven by hand: step
 * idles the main looper and advances Compose's clock, and waitFor repeats it until a condition
 * holds. start agrees to the licence, optionally saves Wi-Fi, builds the service from the intent
 * MainActivity asked for, gives it a loopback network once it requests one and waits for the
 * lamp's first status. Tests then act on the screen and check both the lamp's recorded commands
 * and the repository's state.
 */
package aab.ru.foglamp.screens

import aab.ru.foglamp.R
import aab.ru.foglamp.giveLoopbackNetwork
import aab.ru.foglamp.activities.MainActivity
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.services.FogLampService
import aab.ru.foglamp.viewmodels.SettingsScreenViewModel
import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.ecarx.xui.adaptapi.car.SimulatedCar
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.lamp.LampStandIn
import standin.lamp.LampState

/** Screen jobs through MainActivity, its view models and FogLampService, with the lamp and car stand-ins running. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ScreenJobsTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The lamp reports these factory values, so the tests can find its MAC, version and relay
     * delay of 9 on screen; it sends status every 200 ms.
     */
    private val lamp = LampStandIn(factory = LampState(mac = "24:6F:28:01:02:03", version = "2.3.4", delayOffRelay = 9), statusPeriodMs = 200)
    /**
     * Set by start; after() destroys it only when a test got that far.
     */
    private var controller: ServiceController<FogLampService>? = null
    /**
     * Valid only after start has built the service.
     */
    private val repo get() = controller!!.get().wiFiRepository
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Permissions and the lamp are ready before the compose rule launches the activity.
        override fun before() {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            lamp.start()
        }
        // The service goes first, then the lamp, then the simulated car's shared state, so the
        // next test starts clean.
        override fun after() { controller?.destroy(); lamp.stop(); SimulatedCar.reset() }
    }).around(rule)

    private fun str(id: Int) = app.getString(id)
    /**
     * Looked up on each use so it comes from the current activity's view model.
     */
    private val prefs get() = ViewModelProvider(rule.activity)[SettingsScreenViewModel::class.java].userPreferencesRepository
    private fun setPref(type: UserPreferencesType) {
        var done = false
        // The write runs on the activity's scope; done turns true only once it finishes, and
        // waitFor keeps stepping the main looper so the coroutine can run.
        rule.activity.lifecycleScope.launch { prefs.setPreferences(type); done = true }
        waitFor("preference $type") { done }
    }

    /** Runs the main looper (and its clock) until [cond] holds. */
    private fun waitFor(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) =
        aab.ru.foglamp.waitFor(what, timeoutMs, ::step, cond)

    private fun step() {
        // Both clocks must move: the looper for Android callbacks and delayed messages, Compose's
        // for frames and delays; the short sleep gives background threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.mainClock.advanceTimeBy(50)  // compose's own clock: frames and LaunchedEffect delays
        Thread.sleep(20)
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = waitFor("text $text") { shown(text) }
    private fun click(text: String) {
        waitText(text)
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    /** Agrees to the licence, saves Wi-Fi if given, starts the service MainActivity asked for and joins the lamp. */
    private fun start(wifi: UserPreferencesType.WiFi?, beforeJoin: () -> Unit = {}) {
        click(str(R.string.agree))
        waitText(str(R.string.init_start))
        wifi?.let { setPref(it) }
        // Robolectric records the service intent MainActivity sent instead of starting it, so the
        // service is built from that intent.
        val intent = shadowOf(app).nextStartedService
        assertEquals(FogLampService::class.java.name, intent.component?.className)
        controller = Robolectric.buildService(FogLampService::class.java, intent).create().startCommand(0, 0)
        // Runs before the network is given, so a test can act on the screen before the lamp's
        // status arrives.
        beforeJoin()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The loopback network is handed over only after the service registered a callback, so the
        // service hears it.
        waitFor("a network request") { cm.networkCallbacks.isNotEmpty() }
        giveLoopbackNetwork()
        waitFor("the lamp's status") { repo.stateFogLamp.value.init }
    }

    /** The selected gear is drawn larger (displayLarge) than the others (displayMedium). */
    private fun fontSize(text: String): Float {
        val results = mutableListOf<TextLayoutResult>()
        // useUnmergedTree reaches the Text node itself; its GetTextLayoutResult action fills the
        // list with a single layout whose style holds the font size.
        rule.onNode(hasText(text), useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single().layoutInput.style.fontSize.value
    }

    @Test
    fun mainScreenShowsLampAndCarAndFogPanelSwitchesBothRelays() {
        start(UserPreferencesType.WiFi("FogLamp", "foglamp123"))
        listOf("127.0.0.1", "24:6F:28:01:02:03", "2.3.4").forEach { waitText(it) }

        waitFor("car listeners") { SimulatedCar.listenerCount(SimulatedCar.SENSOR_CAR_SPEED) > 0 }
        SimulatedCar.setIgnition(DRIVING); SimulatedCar.setGear(DRIVE)
        // The speed is shown with three digits, hence the leading zero waited for below.
        SimulatedCar.setSpeed(10f)           // (10 * 3.72).toInt() = 37 km/h
        SimulatedCar.setSteeringAngle(0.5f)  // -0.5 rad = -28 degrees, shown as 28
        waitText("037"); waitText("28")
        // Polls until every other gear is drawn smaller than D.
        waitFor("gear D highlighted") { listOf("R", "N", "P").all { fontSize(it) < fontSize("D") } }

        // The fog-lamp panel is the only enabled clickable without a label; it is enabled once the car is driving.
        val panel = hasClickAction() and isEnabled() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        // Exactly one match is required, since onNode below fails on several and could otherwise
        // click a different node.
        waitFor("the panel enabled") { rule.onAllNodes(panel).fetchSemanticsNodes().size == 1 }
        rule.onNode(panel).performClick()
        waitFor("both relays on") { lamp.state.both && repo.stateFogLamp.value.stateRelayBoth }
        rule.onNode(panel).performClick()
        waitFor("both relays off") { !lamp.state.both && !repo.stateFogLamp.value.stateRelayBoth }
        // The two clicks must have sent exactly two 0x1002 commands, with value 1 then 0.
        assertEquals(listOf(listOf("1"), listOf("0")), lamp.received.filter { it.code == 0x1002L }.map { it.value })
    }

    @Test
    fun relayOffDelayEditedInSettingsReachesTheLampAndOutOfRangeIsRefused() {
        start(UserPreferencesType.WiFi("FogLamp", "foglamp123"))
        rule.onNode(hasContentDescription(str(R.string.contentDescriptionMenu))).performClick()
        click(str(R.string.menu_settings))
        val items = app.resources.getStringArray(R.array.settingscreen_item_foglamp)
        click(items[0])
        // 9 is the lamp's factory delayOffRelay, so seeing it shows the tab displays the lamp's
        // own value.
        waitText("9")  // the lamp's delay as it reports it

        fun edit(value: String) {
            // Entry 4 of the tab's array opens the delay editor; entry 0 was the tab title.
            click(items[4])
            waitFor("the edit field") { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(value)
            click(str(R.string.save))
        }
        edit("17")
        // The lamp's state and the repository's string copy must both show the new value.
        waitFor("the lamp's delay") { lamp.state.delayOffRelay == 17 && repo.stateFogLamp.value.delayOffRelay == "17" }
        waitText("17")
        // Saving must produce exactly this command as the last one the lamp received.
        assertEquals(LampStandIn.Command(0x4000, listOf("17")), lamp.received.last())

        // The command count before the out-of-range edit lets the test prove that edit sends
        // nothing.
        val sent = lamp.received.size
        edit("201")
        waitFor("the range error") { ShadowToast.getTextOfLatestToast() == str(R.string.settingscreen_range_min_max_error) }
        // Twenty steps give about a second of looper and Compose time for any stray command to
        // reach the lamp.
        repeat(20) { step() }
        assertEquals(sent, lamp.received.size)
        assertEquals(17, lamp.state.delayOffRelay)
    }

    @Test
    fun setupWizardSendsWiFiToTheLampAndSavesIt() {
        // With no saved Wi-Fi, the setup card's start button leads into the wizard; it is clicked
        // inside beforeJoin.
        start(null) { click(str(R.string.init_start)) }
        waitText(str(R.string.settings_wizard_title_wifi))
        val fields = rule.onAllNodes(hasSetTextAction())
        val save = rule.onNode(hasText(str(R.string.settings_wizard_save)) and hasClickAction())
        fields[0].performTextReplacement("MyCar")
        fields[1].performTextReplacement("secret1")
        // A 7-character password keeps save disabled; the 8-character one enables it.
        save.assertIsNotEnabled()
        fields[1].performTextReplacement("secret12")
        save.assertIsEnabled().performClick()

        // Polls the preference flow until both values are saved, then checks that the lamp got one
        // 0x2000 command carrying SSID and password.
        waitFor("Wi-Fi saved") { runBlocking { prefs.userPreferencesFlow.first() }.let { it.wifiSSID == "MyCar" && it.wifiPassword == "secret12" } }
        assertEquals("MyCar" to "secret12", lamp.state.ssid to lamp.state.password)
        assertEquals(LampStandIn.Command(0x2000, listOf("MyCar", "secret12")), lamp.received.first { it.code == 0x2000L })
    }

    private companion object {
        /**
         * Values passed to SimulatedCar.setIgnition and setGear in the first test.
         */
        const val DRIVING = 2097415
        const val DRIVE = 2097696
    }
}
