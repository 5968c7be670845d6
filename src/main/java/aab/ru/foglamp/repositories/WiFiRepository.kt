/*
 * A singleton repository that keeps the app's Wi-Fi and headlight state in StateFlows and drives
 * connecting, server discovery and the websocket stream. connectToWiFi cancels the previous
 * connection coroutine, gets an SSID and password from apiService, and connects through a Wi-Fi
 * API chosen by SDK level. For each WiFiState it emits, the code updates statusWiFi and runs a
 * server-address search, and any address found goes into stateIPAddress. listenFogLamp collects
 * that address and reopens the websocket, publishing either a lamp command or the lamp state, and
 * sets the "down" flag. Commands and uploads go out through apiService, and their result is
 * published as the "up" flag. The listen methods must be called with a live scope before their
 * flows change.
 */
package aab.ru.foglamp.repositories

import aab.ru.foglamp.R
import aab.ru.foglamp.interfaces.IAPIService
import aab.ru.foglamp.interfaces.IWiFiAPI
import aab.ru.foglamp.models.APIServiceAction
import aab.ru.foglamp.models.dIO
import aab.ru.foglamp.models.dMain
import aab.ru.foglamp.models.FogCommand
import aab.ru.foglamp.models.FogWiFiInfo
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.models.WiFiAPI10
import aab.ru.foglamp.models.WiFiAPIBelow10
import aab.ru.foglamp.models.WiFiConfigStoreItem
import aab.ru.foglamp.models.WiFiConfigStoreParser
import aab.ru.foglamp.models.WiFiConnectionInfo
import aab.ru.foglamp.models.WiFiState
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.models.fog.FogLampAction
import aab.ru.foglamp.models.fog.FogLampCommand
import aab.ru.foglamp.models.fog.FogLampCommandType
import aab.ru.foglamp.models.sysCurrentTime
import aab.ru.foglamp.receivers.EcarxKeyInfo
import aab.ru.foglamp.receivers.onBroadcastKeysReceiver
import aab.ru.foglamp.services.showToast
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.resString

import android.content.Context
import android.os.Build

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

/**
 * A singleton, so every injection point shares the same flows and the same webSocketJob and
 * wifiJob fields.
 */
@Singleton
class WiFiRepository @Inject constructor(
    @ApplicationContext val applicationContext: Context,
    private val apiService: IAPIService,
    val userPreferencesRepository: UserPreferencesRepository
) {

    private val context get() = applicationContext

    /**
     * Built lazily on first use, so each string resource is resolved once. The keys are resource
     * ids, and getMapWiFiStatus looks them up.
     */
    private val _mapWiFiStatus: Map<Int, String> by lazy {
        listOf(
            R.string.connecting,
            R.string.connected,
            R.string.connected_search_device_config,
            R.string.disconnected,
            R.string.blocked,
            R.string.wifi_off
        ).associateWith { it.resString(context) }
    }

    /**
     * The server address to which the application is connected.
     */
    private val _stateIPAddress = MutableStateFlow(Pair("", 0L))
    /**
     * The second element is sysCurrentTime at the moment of the update, so setting the same
     * address again still yields a new pair, unless that time value is also equal.
     */
    val stateIPAddress: StateFlow<Pair<String, Long>> = _stateIPAddress.asStateFlow()

    /**
     * The current state of the headlight retrieved from the server.
     */
    private val _stateFogLamp = MutableStateFlow(FogLamp())
    val stateFogLamp: StateFlow<FogLamp> = _stateFogLamp.asStateFlow()

    /**
     * A code of -1 with an empty list means no command. clearStateFogLampCommand restores this
     * value.
     */
    private val _stateFogLampCommand = MutableStateFlow(FogLampCommand(-1L, listOf()))
    val stateFogLampCommand: StateFlow<FogLampCommand> = _stateFogLampCommand.asStateFlow()

    /**
     * Set when data is received from the headlight.
     */
    private val _stateFogLampDown = MutableStateFlow(Pair(false, 0L))
    /**
     * Set to (true, time) by listenFogLamp for every websocket message, whether it carries a
     * command or the lamp state.
     */
    val stateFogLampDown: StateFlow<Pair<Boolean, Long>> = _stateFogLampDown.asStateFlow()

    /**
     * Set with the result of a command sent to the headlight.
     */
    private val _stateFogLampUp = MutableStateFlow(Pair(false, 0L))
    /**
     * Set by sendFogLampCommand and sendUpload with the boolean that apiService returned.
     */
    val stateFogLampUp: StateFlow<Pair<Boolean, Long>> = _stateFogLampUp.asStateFlow()

    /**
     * The result of an action.
     */
    private val _stateFogCommandResult = MutableStateFlow<FogCommand?>(null)
    val stateFogCommandResult: StateFlow<FogCommand?> = _stateFogCommandResult.asStateFlow()

    /**
     * Change of status events.
     */
    private val _statusWiFi = MutableStateFlow(Pair("", 0))
    /**
     * A pair of localized status text and a flag: 1 for connecting or connected-like states, 0 for
     * disconnected or Wi-Fi off. It is written only by sendStateWiFi.
     */
    val statusWiFi: StateFlow<Pair<String, Int>> = _statusWiFi.asStateFlow()

    /**
     * An id outside _mapWiFiStatus gives empty text. For example, (R.string.blocked, 1) gives
     * (blocked text, 1).
     */
    private fun getMapWiFiStatus(id: Int, value: Int) = Pair(_mapWiFiStatus[id] ?: "", value)

    private fun sendStateIPAddress(address: String) {
        _stateIPAddress.update { Pair(address, sysCurrentTime) }
    }

    private fun sendStateFogLamp(fogLamp: FogLamp) {
        _stateFogLamp.update { fogLamp }
    }

    private fun sendStateFogLampCommand(item: FogLampCommand) {
        _stateFogLampCommand.update { item }
    }

    fun clearStateFogLampCommand() {
        _stateFogLampCommand.update { FogLampCommand(-1, listOf()) }
    }

    /**
     * isDown picks the flow: true writes the "data received" flow and false writes the "command
     * result" flow. Both are stamped with sysCurrentTime.
     */
    fun sendStateFogLampUpDown(isDown: Boolean, item: Boolean) {
        if (isDown) _stateFogLampDown.update { Pair(item, sysCurrentTime) }
        else _stateFogLampUp.update { Pair(item, sysCurrentTime) }
    }

    /**
     * Runs on dIO. Only a SetSSID action produces a toast message and, on success, new Wi-Fi
     * preferences. Any other action just has its result published.
     */
    private suspend fun sendStateFogCommandResult(fogCommand: FogCommand?) = withContext(dIO) {
        fogCommand?.let { event ->
            var message = ""
            var userPreferences: UserPreferencesType? = null
            event.error.also { error ->
                when (val action = event.apiServiceAction) {
                    is APIServiceAction.SetSSID -> {
                        // An empty error string counts as success, and the saved SSID and password
                        // come from the action itself.
                        if (error.isEmpty()) {
                            message = R.string.settings_wizard_ssid_password_save_ok.resString(context)
                            // Update stored data.
                            userPreferences =
                                UserPreferencesType.WiFi(action.ssid, action.password)
                        } else message = String.format(
                            R.string.settings_wizard_ssid_password_save_error.resString(context),
                            error
                        )
                    }

                }
            }
            // The save runs as a child of this withContext block, so the function does not return
            // until the preferences are written.
            launch { userPreferences?.let { userPreferencesRepository.setPreferences(it) } }
            // The toast is shown on dMain. An empty message, as for any action other than SetSSID,
            // shows nothing.
            if (message.isNotEmpty()) withContext(dMain) { showToast(context, message) }
        }
        // The result is published even when it is null, which clears it the same way
        // resetStateFogCommandResult does.
        _stateFogCommandResult.update { fogCommand }
        return@withContext
    }

    fun resetStateFogCommandResult() {
        _stateFogCommandResult.update { null }
    }

    /**
     * Chosen once, on first use: SDK levels above P use WiFiAPI10, and older ones use
     * WiFiAPIBelow10 built with the application context.
     */
    private val wiFiAPI: IWiFiAPI by lazy {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) WiFiAPI10()
        else WiFiAPIBelow10(context)
    }

    /**
     * Changing the state of Wi-Fi.
     * **/
    private fun sendStateWiFi(wiFiState: WiFiState) {
        // The when is the value returned from update, so it must cover every WiFiState, and each
        // new subtype needs a branch here.
        _statusWiFi.update {
            when (wiFiState) {
                WiFiState.Disconnected -> getMapWiFiStatus(R.string.disconnected, 0)
                WiFiState.Connecting -> getMapWiFiStatus(R.string.connecting, 1)
                is WiFiState.Available, WiFiState.Connected -> getMapWiFiStatus(R.string.connected, 1)
                is WiFiState.Unavailable, is WiFiState.Lost, is WiFiState.Losing ->
                    getMapWiFiStatus(R.string.disconnected, 0)

                is WiFiState.BlockedStatusChanged -> getMapWiFiStatus(
                    if (wiFiState.blocked) R.string.blocked
                    else R.string.connected,
                    1
                )

                is WiFiState.CapabilitiesChanged -> getMapWiFiStatus(
                    R.string.connected_search_device_config,
                    1
                )

                is WiFiState.LinkPropertiesChanged, is WiFiState.WM_NETWORK_STATE_CHANGED_ACTION ->
                    getMapWiFiStatus(R.string.connected, 1)

                // Reports 0, like Disconnected, but with its own text.
                WiFiState.WiFiOff -> getMapWiFiStatus(R.string.wifi_off, 0)
            }
        }
    }

    /**
     * webSocketJob is replaced by listenFogLamp and cancelled by disconnectFromWiFi, which makes
     * each websocket session end before the next one starts.
     */
    private var webSocketJob: Job? = null
    /**
     * Holds the coroutine started by the latest connectToWiFi call.
     */
    private var wifiJob: Job? = null

    // Disconnecting and clearing everything.
    private suspend fun disconnectFromWiFi(previousWifiJob: Job?) {
        // The lamp state goes back to its default, and the server search stops, before any job is
        // cancelled.
        sendStateFogLamp(FogLamp())
        apiService.stopSearchServerAddress()
        webSocketJob?.cancelAndJoin()
        // The handler is registered before cancelling, so the Disconnected status is sent once the
        // old job completes. If that job has already finished, the handler runs at once.
        previousWifiJob?.invokeOnCompletion {
            logE("!!!***Disconnecting...")
            sendStateWiFi(WiFiState.Disconnected)
            logE("!!!***Disconnected")
        }
        // Suspends until the previous connection coroutine has finished cancelling. If there was
        // no previous job, this does nothing.
        previousWifiJob?.cancelAndJoin()
    }


    /**
     * Using this method, the device will connect to Wi-Fi.
     * Before connecting, the headlight state is reset to its default value.
     * **/
    fun connectToWiFi(scope: CoroutineScope, wiFiConnectionInfo: WiFiConnectionInfo) {

        val needConnect = wiFiConnectionInfo.isConnect
        val isInitConnect = wiFiConnectionInfo.isInit
        val params = wiFiConnectionInfo.params.toTypedArray()
        // The old job is captured before wifiJob is reassigned, so the new coroutine cancels its
        // predecessor and not itself.
        val previousWifiJob = wifiJob
        wifiJob = scope.launch {
            disconnectFromWiFi(previousWifiJob)
            logE("!!!disconnectFromWiFi() DONE")
            // When isConnect is false, the call only disconnects.
            if (!needConnect) return@launch

            logE("!!!Connecting...")

            // An initial connect passes empty params to getWiFiAuthorization. Otherwise the
            // caller's params are passed.
            val (ssid, password) = apiService.getWiFiAuthorization(
                if (isInitConnect) arrayOf() else params
            )
            logE("ssid = $ssid :: password = ***")

            // The last argument is the inverse of isInitConnect. collect keeps this coroutine
            // alive until it is cancelled or the flow completes.
            wiFiAPI.connect(context, ssid, password, !isInitConnect).collect {
                // Each state is handled in a new coroutine on the caller's scope, so collect does
                // not wait for the server search. Inside it, the status is published first, and
                // join waits for parseWiFiState.
                scope.launch {
                    sendStateWiFi(it)
                    launch {
                        parseWiFiState(isInitConnect, it)
                    }.join()
                }
            }
        }
    }

    private suspend fun parseWiFiState(
        isInitConnect: Boolean,
        wiFiState: WiFiState
    ) = withContext(Dispatchers.IO) {
        // Passes its own IO scope as `this`. Only non-empty addresses are published, so an empty
        // result never wakes listenFogLamp.
        apiService.startSearchServerAddress(
            isInitConnect,
            wiFiState,
            this
        ) { address ->
            if (address.isNotEmpty()) sendStateIPAddress(address)
        }
    }

    /**
     * Initialize tracking of data on server status.
     * **/
    fun listenFogLamp(scope: CoroutineScope) {
        // The collector lives as long as scope, so one call is enough for every later address
        // change.
        scope.launch {
            stateIPAddress.collect { (address) ->
                if (address.isEmpty()) return@collect
                // The old websocket is cancelled and awaited, then the code waits one second
                // before opening a stream to the new address.
                webSocketJob?.cancelAndJoin()
                delay(1000L)
                // Launched as a child of the collector and stored in webSocketJob, so both the
                // next address and disconnectFromWiFi can stop it.
                webSocketJob = launch {
                    // With collectLatest, a newer message cancels the handling of one still in
                    // progress.
                    apiService.websocketStream(address).collectLatest { fogApi ->
                        if (fogApi.jsonFogLampCommand.isNotEmpty()) {
                            sendStateFogLampCommand(FogLampCommand.getInstanceDefault(fogApi.jsonFogLampCommand))
                            sendStateFogLampUpDown(true, true)
                        } else {
                            sendStateFogLamp(
                                fogApi.copy(
                                    init = true,
                                    ipDetected = address,
                                    lastUpdate = sysCurrentTime,
                                )
                            )
                            sendStateFogLampUpDown(true, true)
                            logE("!!!Result data = $fogApi")
                        }
                    }
                }
            }
        }
    }


    private val _stateFogWiFiInfo = MutableStateFlow(FogWiFiInfo())
    val stateFogWiFiInfo: StateFlow<FogWiFiInfo> = _stateFogWiFiInfo.asStateFlow()
    private fun sendStateFogWiFiInfo(item: FogWiFiInfo) {
        _stateFogWiFiInfo.update { item }
    }

    /**
     * Copies each FogWiFiInfo from wiFiAPI into stateFogWiFiInfo until scope is cancelled.
     */
    fun listenFogWiFiInfo(scope: CoroutineScope) {
        scope.launch {
            wiFiAPI.getCurrentWiFiInfo(context).collect { sendStateFogWiFiInfo(it) }
        }
    }

    /**
     * Receiver for key codes.
     */
    private val _stateEcarxKeyInfo = MutableStateFlow(EcarxKeyInfo())
    val stateEcarxKeyInfo: StateFlow<EcarxKeyInfo> = _stateEcarxKeyInfo.asStateFlow()
    private fun sendStateEcarxKeyInfo(item: EcarxKeyInfo) {
        _stateEcarxKeyInfo.update { item }
    }

    /**
     * Copies each key event from onBroadcastKeysReceiver into stateEcarxKeyInfo until scope is
     * cancelled.
     */
    fun listenKeys(scope: CoroutineScope) {
        scope.launch {
            onBroadcastKeysReceiver(context).collect { sendStateEcarxKeyInfo(it) }
        }
    }

    /**
     * Maps the action to a FogLampCommand, sends it and publishes the result on the up flow. Any
     * exception returns false and leaves the up flow unchanged.
     */
    suspend fun sendFogLampCommand(fogLampAction: FogLampAction): Boolean {
        return try {
            logE("!!!Result fogLampAction :: $fogLampAction")
            val result: Boolean
            val fogLampCommand = fogLampAction.run {
                val params = fogLampAction.params

                when (fogLampCommandType) {
                    // These types send their code with the action's params as a list.
                    FogLampCommandType.RESET,
                    FogLampCommandType.SetSSID,
                    FogLampCommandType.SetDefault,
                    FogLampCommandType.Update,
                    FogLampCommandType.RelayBothControl,
                    FogLampCommandType.RelayLeftControl,
                    FogLampCommandType.RelayRightControl,
                    FogLampCommandType.SetCountReconnect,
                    FogLampCommandType.SetDelayOffRelay,
                    FogLampCommandType.SetDelayReconnect,
                    FogLampCommandType.SetNight,
                    FogLampCommandType.SetReverse,
                    is FogLampCommandType.SetSpeed,
                    is FogLampCommandType.SetAngleWheel -> FogLampCommand(
                        fogLampCommandType.code,
                        params.toList()
                    )

                    FogLampCommandType.SetSerialNumber,
                    FogLampCommandType.SetDate,
                    -> FogLampCommand(fogLampCommandType.code, params.toList())

                    // These types send only their code, and the params are dropped. For example,
                    // SetMAC with any params gives FogLampCommand(code, []).
                    FogLampCommandType.SetSSIDDefault,
                    FogLampCommandType.SetMAC,
                    FogLampCommandType.ResetMAC,
                    -> FogLampCommand(fogLampCommandType.code, listOf())
                }
            }
            logE("!!!ResultfogLampAction :: $fogLampCommand")
            // The returned boolean becomes both the return value and the up flag.
            result = apiService.sendFogLampCommand(fogLampCommand)
            sendStateFogLampUpDown(false, result)
            result
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Logs every byte of data, then sends it. The result is published like a command result, and
     * an exception yields false without publishing.
     */
    suspend fun sendUpload(data: ByteArray): Boolean {
        return try {
            logE("!!!Result sendUpload :: ${data.joinToString()}")
            val result = apiService.sendUpload(data)
            sendStateFogLampUpDown(false, result)
            result
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Parses the bundled wificonfigstore raw resource on dIO. A failure while opening or parsing
     * it returns an empty list.
     */
    suspend fun readWiFiConfigStore(): List<WiFiConfigStoreItem> = withContext(dIO) {
        try {
            val stream = context.resources.openRawResource(R.raw.wificonfigstore)
            return@withContext WiFiConfigStoreParser.parseFile(stream)
        } catch (e: java.lang.Exception) {
        }
        return@withContext emptyList()
    }

}
