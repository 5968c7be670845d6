/*
 * Foreground service that turns car sensor events and steering-wheel button presses into fog lamp
 * relay commands sent over Wi-Fi. The first onStartCommand posts the foreground notification and
 * starts the listeners, each as a coroutine in lifecycleScope. Those coroutines share state only
 * through this service's fields: userPreferences, fogLamp, wifiState and titleState are written by
 * collectors and read by connectToWiFi, fogWorkerParser and the button handler. Car events go from
 * ecarxListener into ecarxRepository.sendStateEcarx and come back through stateEcarx to
 * fogWorkerParser, which debounces the speed/angle condition before choosing a relay.
 */
package aab.ru.foglamp.services

import android.app.PendingIntent
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import aab.ru.foglamp.R
import aab.ru.foglamp.activities.MainActivity
import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.models.WiFiConnectionInfo
import aab.ru.foglamp.models.ecarx.DayNightValue
import aab.ru.foglamp.models.ecarx.Ecarx
import aab.ru.foglamp.models.ecarx.EcarxSensorType
import aab.ru.foglamp.models.ecarx.EcarxTypeError
import aab.ru.foglamp.models.ecarx.GearValue
import aab.ru.foglamp.models.ecarx.SteeringWheelAngleValue
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.models.fog.FogLampAction
import aab.ru.foglamp.models.fog.FogLampCommandType
import aab.ru.foglamp.receivers.EcarxKeyInfo
import aab.ru.foglamp.repositories.EcarxRepository
import aab.ru.foglamp.repositories.UserPreferencesRepository
import aab.ru.foglamp.repositories.WiFiRepository
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.resString
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Hilt generates Hilt_FogLampService on top of LifecycleService, so lifecycleScope and every
 * listener launched in it are cancelled when the service is destroyed.
 */
@AndroidEntryPoint(LifecycleService::class)
class FogLampService : aab.ru.foglamp.services.Hilt_FogLampService() {

    @Inject
    lateinit var ecarxRepository: EcarxRepository

    /**
     * Guards onStartCommand so the channel, the foreground notification and the listeners are set
     * up only once per service instance, even when the service is started repeatedly.
     */
    private var isRun: Boolean = false
    /**
     * Job of the reconnect loop started by the latest connectToWiFi call that passed the
     * lastTimeUpdate check; a later call cancels it.
     */
    internal var jobWiFi: Job? = null
    /**
     * Debounced result of the speed/angle check; it changes only when the counter reaches 0 or
     * conditionSpeedAngleCount.
     */
    private var lastConditionSpeedAngle: Boolean = false
    /**
     * Counter kept in 0..conditionSpeedAngleCount that moves by one on each update reaching the
     * speed/angle check.
     */
    private var lastConditionSpeedAngleCurrent: Int = 0
    /**
     * lastTimeUpdate of the preferences last handled by connectToWiFi; an emission with the same
     * value does not restart the reconnect loop.
     */
    private var lastTimeUpdate: Long = 0L

    @Inject
    lateinit var userPreferencesRepository: UserPreferencesRepository

    @Inject
    lateinit var wiFiRepository: WiFiRepository

    /**
     * Last status code from statusWiFi, null until the first emission; the reconnect loop sends
     * credentials only while it equals 0.
     */
    internal var wifiState: Int? = null
    private val binder = LocalBinder()

    /**
     * Returned from onBind so a client bound in the same process can reach this instance through
     * getService.
     */
    inner class LocalBinder : Binder() {
        fun getService(): FogLampService = this@FogLampService
    }

    /**
     * Lazy so applicationContext is read when the first notification is built rather than during
     * construction; FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
     */
    private val mainIntent: PendingIntent by lazy {
        PendingIntent.getActivity(
            applicationContext,
            0,
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Latest device state from stateFogLamp, read by fogWorkerParser and the button handler; the
     * defaults apply until the first emission.
     */
    internal var fogLamp = FogLamp()
    /**
     * Title reused by every status notification from listenInitDevice.
     */
    internal var titleState = ""
    internal var userPreferences = UserPreferences()

    private val conditionSpeedAngleCount = 5

    override fun onCreate() {
        super.onCreate()
        logE(this, "FogLampService onCreate()")
    }

    override fun onDestroy() {
        super.onDestroy()
        logE(this, "FogLampService onDestroy()")
    }

    /**
     * LifecycleService's onBind advances the service lifecycle, so super is called before the
     * binder is returned.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        logE(this, "FogLampService onBind(intent: Intent)")
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logE(this, "FogLampService onStartCommand(intent: Intent?, flags: Int, startId: Int)")
        if (!isRun) {
            isRun = true
            // The channel has to exist before startForeground posts a notification on Android 8
            // and later.
            createChannel(applicationContext)
            ServiceCompat.startForeground(
                this,
                ID_NOTIFY,
                buildNotification(
                    applicationContext,
                    title = resString(R.string.toast_server_started, this),
                    intent = mainIntent
                ),
                getTypeForegroundService()
            )

            setListener()
        }
        parseIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun parseIntent(intent: Intent?) {

    }

    private fun setListener() {
        listenSettings()
        listenEcarx()
        listenEcarxKeys()
        listenInitDevice()

        listenFogWiFiInfo()
        listenFogLamp()
    }

    /**
     * On each emission, userPreferences is replaced and connectToWiFi is called. Without stored
     * Wi-Fi credentials, the title becomes the init message and is shown at once. Otherwise the
     * title is the app name, which appears with the next status from listenInitDevice.
     */
    private fun listenSettings() {
        lifecycleScope.launch {
            userPreferencesRepository.userPreferencesFlow.collect {
                userPreferences = it
                connectToWiFi(userPreferences)
                titleState = resString(R.string.app_name, applicationContext)
                if (userPreferences.isEmptyWiFi()) {
                    titleState = resString(R.string.toast_server_init_start, applicationContext)
                    updateNotification(
                        applicationContext,
                        notification = buildNotification(
                            applicationContext,
                            title = titleState,
                            intent = mainIntent
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns the launched Job. A repeated emission with an unchanged lastTimeUpdate returns at
     * once, without touching jobWiFi or the running loop.
     */
    internal fun connectToWiFi(userPreferences: UserPreferences) = lifecycleScope.launch {
        if (lastTimeUpdate == userPreferences.lastTimeUpdate) {
            return@launch
        }
        lastTimeUpdate = userPreferences.lastTimeUpdate
        // The previous reconnect loop is stopped first, so only one loop polls wifiState at a
        // time. Only a job that starts a new loop takes the place of jobWiFi.
        val previousJobWiFi = jobWiFi
        // coroutineContext[Job] is this launch's own job, recorded before the old loop is joined.
        jobWiFi = coroutineContext[Job]
        previousJobWiFi?.cancelAndJoin()
        // The first request is sent before the loop with isConnect false. The loop later sends
        // copies with isConnect true and the stored SSID and password as params.
        val wiFiConnectionInfo = WiFiConnectionInfo.create(false, true, "", "")
        wiFiRepository.connectToWiFi(
            this,
            wiFiConnectionInfo
        )
        while (isActive) {
            logE(this, "connectToWiFi(userPreferences: UserPreferences) Try connect...")
            // Any other state, including null before the first status arrives, only waits for the
            // next poll.
            if (wifiState == 0) {
                logE(this, "connectToWiFi(userPreferences: UserPreferences) Try connect")
                wiFiRepository.connectToWiFi(
                    this,
                    wiFiConnectionInfo.let {
                        it.copy(
                            isConnect = true,
                            isInit = userPreferences.isEmptyWiFi(),
                            params = arrayOf(userPreferences.wifiSSID, userPreferences.wifiPassword).toList()
                        )
                    }
                )
            }
            // Polls every 2 seconds. The delay is also where a cancelAndJoin from a newer call
            // stops the loop.
            delay(2000)
        }
    }

    private fun listenInitDevice() {
        lifecycleScope.launch {
            // The first element of each status pair becomes the notification text and the second
            // becomes wifiState, so the reconnect loop sees it on its next poll.
            wiFiRepository.statusWiFi.collect {
                val status = it.first
                wifiState = it.second
                logE(this, "!!!Try connect statusWiFi :: $it")
                withContext(Dispatchers.Main) {
                    updateNotification(
                        applicationContext,
                        notification = buildNotification(
                            applicationContext,
                            title = titleState,
                            text = status,
                            intent = mainIntent
                        )
                    )
                }
            }
        }
    }

    private fun listenFogWiFiInfo() {
        wiFiRepository.listenFogWiFiInfo(lifecycleScope)
    }

    /**
     * The repository collects the device state in lifecycleScope; this child copies each emitted
     * state into fogLamp.
     */
    private fun listenFogLamp() {
        wiFiRepository.listenFogLamp(lifecycleScope)
        lifecycleScope.launch {
            launch {
                wiFiRepository.stateFogLamp.collect {
                    fogLamp = it
                }
            }
        }
    }

    /**
     * Only the button whose ordinal matches steeringWheelButtonClick acts. It inverts the current
     * relayBoth state: manual mode is stored as the new state, then RelayBothControl is sent. For
     * example, with relayBoth true it stores ManualMode(false) and sends "0". An exception in
     * either step ends that press.
     */
    private fun listenEcarxKeys() {
        wiFiRepository.listenKeys(lifecycleScope)
        lifecycleScope.launch {
            launch {
                wiFiRepository.stateEcarxKeyInfo.collect {
                    when (val button = it.actionParam) {
                        is EcarxKeyInfo.Companion.SteeringWheelButtons -> {
                            if (userPreferences.steeringWheelButtonClick != button.ordinal) return@collect
                            try {
                                val relayBoth = fogLamp.stateRelayBoth
                                wiFiRepository.userPreferencesRepository.setPreferences(UserPreferencesType.ManualMode(!relayBoth))
                                delay(10)
                                wiFiRepository.sendFogLampCommand(
                                    fogLampAction = FogLampAction(
                                        fogLampCommandType = FogLampCommandType.RelayBothControl,
                                        params = listOf(if (relayBoth) "0" else "1")
                                    )
                                )
                            } catch (e: Exception) {

                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    // _- ECARX -_ //
    private fun listenEcarx() {
        // One child reads the raw listener, shows any error info as a toast and forwards every
        // event to the repository. The other child consumes stateEcarx and runs fogWorkerParser,
        // so each event is handled after it has passed through the repository state.
        lifecycleScope.launch {
            launch {
                ecarxRepository.ecarxListener(applicationContext).collect { ecarx ->
                    val info = when (val typeError = ecarx.ecarxTypeError) {
                        is EcarxTypeError.Error -> {
                            typeError.info
                        }
                        is EcarxTypeError.OK -> ""
                    }
                    // An OK result gives an empty string, so no toast is shown.
                    if (info.isNotEmpty()) {
                        showToast(applicationContext, info)
                    }
                    ecarxRepository.sendStateEcarx(ecarx)
                }
            }
            launch {
                ecarxRepository.stateEcarx.collect { ecarx ->
                    fogWorkerParser(ecarx)
                }
            }
        }
        testParams()
    }

    /**
     * Returns without a command if Wi-Fi is not initialised, manual mode is on, auto control is
     * off, or the car-driving check fails. It also returns if the lamp reports night while the car
     * reports DAY.
     */
    internal suspend fun fogWorkerParser(ecarx: Ecarx) {
        if (userPreferences.isInitWIFI.not()) {
            return
        }
        if (userPreferences.manualMode) {
            return
        }
        if (userPreferences.autoControlFogLamp.not()) {
            return
        }
        if (userPreferences.checkEcarxCarDriving(ecarx.carDriving).not()) {
            return
        }
        // A null night value counts as night, so a DAY reading blocks commands until the device
        // reports otherwise.
        val night = fogLamp.night ?: true
        if (night && ecarx.carMode == DayNightValue.DAY) {
            return
        }
        // The absolute angle is used, so left and right turns are checked against the same angle
        // thresholds.
        val conditionSpeedAngle = userPreferences.checkSpeedAngle(
            ecarx.carSpeed,
            abs(ecarx.carAngleDegree),
            fogLamp.speedLessThan.toList(),
            fogLamp.angleMoreThan.toList(),
        )
        // The condition switches only after holding for conditionSpeedAngleCount consecutive updates
        lastConditionSpeedAngleCurrent = if (conditionSpeedAngle) {
            min(lastConditionSpeedAngleCurrent + 1, conditionSpeedAngleCount)
        } else {
            max(lastConditionSpeedAngleCurrent - 1, 0)
        }
        lastConditionSpeedAngle = when (lastConditionSpeedAngleCurrent) {
            0 -> {
                false
            }
            conditionSpeedAngleCount -> {
                true
            }
            else -> {
                lastConditionSpeedAngle
            }
        }
        if (lastConditionSpeedAngle.not()) {
            return
        }

        // By this point the counter has already been updated, so an EMPTY angle still counts
        // toward the debounce but sends nothing.
        if (ecarx.carAngleValue == SteeringWheelAngleValue.EMPTY) {
            return
        }

        // A null reverse counts as true. In REVERSE gear a LEFT angle then selects the right relay
        // and a RIGHT angle the left relay.
        val reverse = fogLamp.reverse ?: true
        val data = mapOf(
            Pair(GearValue.DRIVE, SteeringWheelAngleValue.LEFT) to FogLampCommandType.RelayLeftControl,
            Pair(GearValue.DRIVE, SteeringWheelAngleValue.RIGHT) to FogLampCommandType.RelayRightControl,
            Pair(GearValue.REVERSE, SteeringWheelAngleValue.LEFT) to if (reverse) FogLampCommandType.RelayRightControl else FogLampCommandType.RelayLeftControl,
            Pair(GearValue.REVERSE, SteeringWheelAngleValue.RIGHT) to if (reverse) FogLampCommandType.RelayLeftControl else FogLampCommandType.RelayRightControl,
        )
        // When gear is ignored, the lookup always uses DRIVE. Otherwise any gear other than DRIVE
        // or REVERSE finds no entry and returns.
        val ignoreEcarxCarGear = userPreferences.ignoreEcarxCarGear()
        val type = if (ignoreEcarxCarGear) {
            data[Pair(GearValue.DRIVE, ecarx.carAngleValue)]
        } else {
            data[Pair(ecarx.carGear, ecarx.carAngleValue)]
        } ?: return

        // This path only ever sends "1" to the chosen side relay.
        wiFiRepository.sendFogLampCommand(
            fogLampAction = FogLampAction(
                fogLampCommandType = type,
                params = listOf("1")
            )
        )
    }

    private fun testParams() {}

    private fun testButton() {
        lifecycleScope.launch {
            while (isActive) {
                delay(10_000)
                val action = ""
                sendBroadcast(
                    Intent(action)
                )
                logE(this, "!!!Action TEST SEND = ")
            }
        }
    }

    private fun testSpeed() {
        lifecycleScope.launch {
            var indexSpeed = 0
            val speedList = generateSequence(1) { it + 1 }.take(65).toList()
            val speedArray = ArrayDeque(speedList)
            while (isActive) {
                val speed = speedArray[indexSpeed]
                ecarxRepository.sendStateEcarx(
                    Ecarx(
                        ecarxEvent = EcarxSensorType.CarSpeed(1.0f * speed)
                    )
                )
                val gear = when (speed) {
                    in 4..20 -> {
                        2097728
                    }
                    in 21..40 -> {
                        2097712
                    }
                    in 41..55 -> {
                        2097696
                    }
                    in 55..300 -> {
                        2097680
                    }
                    else -> -1
                }
                ecarxRepository.sendStateEcarx(
                    Ecarx(
                        ecarxEvent = EcarxSensorType.Gear(gear)
                    )
                )
                val dayNightFlag = when (speed) {
                    in 20..40 -> {
                        2101249
                    }
                    in 41..300 -> {
                        2101250
                    }
                    else -> -1
                }
                ecarxRepository.sendStateEcarx(
                    Ecarx(
                        ecarxEvent = EcarxSensorType.DayNight(2101250)
                    )
                )
                val ignitionStateFlag = when (speed) {
                    in 41..300 -> {
                        2097415
                    }
                    else -> 2097409
                }
                ecarxRepository.sendStateEcarx(
                    Ecarx(
                        ecarxEvent = EcarxSensorType.IgnitionState(2097415)
                    )
                )

                ecarxRepository.sendStateEcarx(
                    Ecarx(
                        ecarxEvent = EcarxSensorType.SteeringWheelAngle(1.0f * (indexSpeed - 10))
                    )
                )
                indexSpeed++
                if (indexSpeed == speedArray.size) {
                    speedArray.reverse()
                    indexSpeed = 0
                }
                delay(900)
            }
        }
    }
}
