/*
 * Drives a Wi‑Fi connection on older Android through WifiManager and ConnectivityManager and
 * reports its progress as a cold Flow of WiFiState. Collecting connect registers a scan-results
 * receiver, a Wi‑Fi radio-state receiver and a Wi‑Fi network request, then starts a scan loop.
 * After that it either writes and enables a fresh WifiConfiguration for the SSID or drops the
 * current network. Scan results are cached per SSID in listScanWifi, and connectToWiFi reads that
 * cache to build the security settings. The receivers, the callback and connect share lastSSID,
 * useSavedNetwork, startScanTime and the cache. Closing the flow cancels the loop, unregisters
 * everything, removes the current network and clears lastSSID.
 */
package aab.ru.foglamp.models

import aab.ru.foglamp.interfaces.IWiFiAPI
import aab.ru.foglamp.utils.formatDuration
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.quoted
import aab.ru.foglamp.utils.unquoted

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Each connect collection overwrites the instance fields below, including the callback and
 * receiver references that awaitClose later unregisters.
 */
class WiFiAPIBelow10(private val context: Context) : IWiFiAPI {

    /**
     * Assigned only in registerNetworkCallBack. If connect fails before that, the unregister in
     * awaitClose throws UninitializedPropertyAccessException, which its catch absorbs.
     */
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback
    /**
     * Stays null until the first registerNetworkReceiver and is not reset after it is
     * unregistered.
     */
    private var networkReceiver: BroadcastReceiver? = null

    /**
     * The safe cast yields null if the service is missing, so most callers guard with ?. and
     * quietly do nothing.
     */
    private val wifiManager: WifiManager? by lazy { context.getSystemService(Context.WIFI_SERVICE) as? WifiManager }
    private val connectivityManager: ConnectivityManager? by lazy { context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager }

    /**
     * Wall-clock millis of the last startScan call. A value of 0 makes the next loop pass scan at
     * once, and the disabled-radio handler resets it to 0 for that reason.
     */
    private var startScanTime: Long = 0
    private var useSavedNetwork: Boolean = false
    /**
     * Minimum gap in milliseconds between scan requests. scanWiFi raises it to 30000 on Android P
     * and later, and it is never lowered again.
     */
    private var scanDelay = 5000L

    /**
     * Keyed by the raw SSID. When several access points share one SSID, the last entry in
     * scanResults wins.
     */
    private val listScanWifi = mutableMapOf<String, WiFiItem>()

    private val scanReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return

            // A false value means the scan did not complete, and scanResults still holds older
            // results.
            val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            logE(this, "WiFiAPIBelow10 scanReceiver resultsUpdated: $success")

            // Stale results are used only to seed an empty cache. A later false broadcast leaves a
            // filled cache untouched.
            if (success || listScanWifi.isEmpty()) {
                listScanWifi.clear()
                wifiManager?.scanResults?.forEach {
                    // Results with an empty SSID are skipped because connectToWiFi looks networks
                    // up by name.
                    if (it.SSID.isNotEmpty()) listScanWifi[it.SSID] = WiFiItem(it)
                }
                logE(this, "WiFiAPIBelow10 scanReceiver listScanWifi: $listScanWifi")
            }
        }
    }

    private val networkRequest: NetworkRequest by lazy {
        NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
    }

    /**
     * Holds the unquoted target SSID while a connect flow is active. It is set at the start of
     * connect and cleared in awaitClose.
     */
    private var lastSSID = ""

    @SuppressLint("MissingPermission")
    private fun getWifiConfiguredNetworks(): List<WifiConfiguration> {
        return wifiManager?.configuredNetworks ?: emptyList()
    }

    @SuppressLint("MissingPermission")
    private fun getWiFiConnectionInfo(): WifiInfo? {
        return wifiManager?.connectionInfo
    }

    @SuppressLint("MissingPermission")
    private fun getCurrentSSID(): String {
        val wifiInfo: WifiInfo? = getWiFiConnectionInfo()

        if (wifiInfo != null && wifiInfo.supplicantState == SupplicantState.COMPLETED) {
            return wifiInfo.ssid
        } else {
            return ""
        }
    }

    @SuppressLint("MissingPermission")
    private fun compareSSID(): Boolean {
        if (useSavedNetwork) return true

        val currentSSID = getCurrentSSID()
        logE(this, "WiFiAPIBelow10 activeSSID = $currentSSID")

        // With no completed association, the event is given the benefit of the doubt.
        if (currentSSID.isEmpty()) return true
        return currentSSID.unquoted() == lastSSID
    }

    private fun getScanIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        return intentFilter
    }

    @SuppressLint("MissingPermission")
    private fun scanWiFi(scope: CoroutineScope): Job {
        val job = scope.launch {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Android 9 limits foreground apps to four scans every two minutes, so a 30 s gap
                // stays under that limit.
                scanDelay = 30000
            }

            while (isActive) {
                wifiManager?.let { manager ->
                    if (manager.isWifiEnabled && System.currentTimeMillis() - startScanTime > scanDelay) {
                        // The return value is only logged. The results themselves arrive later
                        // through scanReceiver.
                        val startSuccess: Boolean = manager.startScan()
                        startScanTime = System.currentTimeMillis()
                        logE(this, "jobScanReceiver : start = $startSuccess (${startScanTime.formatDuration()})")
                    }
                }

                delay(10)
            }
        }
        return job
    }

    private fun getNetworkIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        return intentFilter
    }

    /**
     * Three actions are subscribed, but only the radio-state change is acted on. ENABLED is only
     * logged. DISABLED empties the cache, re-arms the scan timer and emits WiFiOff.
     */
    private fun registerNetworkReceiver(context: Context, producerScope: ProducerScope<WiFiState>) {
        networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null) {
                    val action = intent.action
                    if (action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
                        // If the extra is missing, the state defaults to UNKNOWN, which matches
                        // neither branch.
                        val state = intent.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN
                        )
                        logE(this, "WIFI_STATE_CHANGED_ACTION :: $state")
                        when (state) {
                            WifiManager.WIFI_STATE_ENABLED -> {
                                logE(this, "WiFiAPIBelow10 WifiManager.WIFI_STATE_ENABLED")
                            }
                            WifiManager.WIFI_STATE_DISABLED -> {
                                logE(this, "WiFiAPIBelow10 WifiManager.WIFI_STATE_DISABLED")
                                listScanWifi.clear()
                                startScanTime = 0
                                producerScope.trySend(WiFiState.WiFiOff)
                            }
                        }
                    }
                }
            }
        }
        context.registerReceiver(networkReceiver, getNetworkIntentFilter())
    }

    /**
     * Translates each callback of a Wi‑Fi-transport request into a WiFiState. trySend does not
     * block, and its result is ignored, so an event the channel cannot accept is dropped.
     */
    private fun registerNetworkCallBack(producerScope: ProducerScope<WiFiState>) {

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                logE(this, "WiFiAPIBelow10!! Network is available: $network")
                // Routes this process's sockets through this Wi‑Fi network even if it lacks
                // internet access. onUnavailable and onLost clear the binding.
                connectivityManager?.bindProcessToNetwork(network);
                logE(this, "WiFiAPIBelow10!! connected")
                producerScope.trySend(WiFiState.Available(network))
            }

            // Can emit two events: Unavailable, followed by WiFiOff when the radio is off.
            override fun onUnavailable() {
                super.onUnavailable()
                logE(this, "WiFiAPIBelow10!! Network is unavailable")
                logE(this, "WiFiAPIBelow10!! notConnected")
                producerScope.trySend(WiFiState.Unavailable)

                wifiManager?.let { wifiManager ->
                    if (!wifiManager.isWifiEnabled) producerScope.trySend(WiFiState.WiFiOff)
                }
                connectivityManager?.bindProcessToNetwork(null);
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
                logE(this, "WiFiAPIBelow10!! Network is losing with maxMsToLive: $maxMsToLive")
                logE(this, "WiFiAPIBelow10!! networkLoosing")
                producerScope.trySend(WiFiState.Losing(network, maxMsToLive))
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                logE(this, "WiFiAPIBelow10!! Network is lost: $network")
                logE(this, "WiFiAPIBelow10!! fix working....")
                connectivityManager?.bindProcessToNetwork(null);
                logE(this, "WiFiAPIBelow10!! networkLost")
                producerScope.trySend(WiFiState.Lost(network))
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                logE(this, "WiFiAPIBelow10!! Network capabilities changed: $networkCapabilities")
                // A capability change seen while another SSID is associated becomes Disconnected.
                val state = if (compareSSID()) WiFiState.CapabilitiesChanged(
                    network,
                    networkCapabilities
                ) else WiFiState.Disconnected
                producerScope.trySend(state)
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties)
                logE(this, "WiFiAPIBelow10!! Network link properties changed: $linkProperties")
                val state = if (compareSSID()) WiFiState.LinkPropertiesChanged(
                    network,
                    linkProperties
                ) else WiFiState.Disconnected
                producerScope.trySend(state)
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                super.onBlockedStatusChanged(network, blocked)
                logE(this, "WiFiAPIBelow10!! Network blocked status changed: $blocked")
                producerScope.trySend(WiFiState.BlockedStatusChanged(network, blocked))
            }
        }

        connectivityManager?.requestNetwork(networkRequest, networkCallback)
    }

    /**
     * Reads bracketed scan capabilities such as [WPA2-PSK-CCMP][ESS]. For that input, protocols
     * are WPA and RSN, auth is OPEN, key management is WPA_PSK (because the string contains both
     * WPA and PSK), pairwise ciphers are CCMP and TKIP, and the password is stored quoted. An
     * empty string means the SSID was not in the scan cache, and every option is then allowed
     * instead.
     */
    private fun setupSecurity(config: WifiConfiguration, capabilities: String, preSharedKey: String) {
        if (capabilities.isNotEmpty()) {
            val isWpa = capabilities.contains("WPA") || capabilities.contains("WPA2") || capabilities.contains("WPA3")

            if (isWpa) {
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            }

            // Auth algorithm
            if (capabilities.contains("EAP")) {
                // WPA/WPA2-Enterprise
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            } else if (isWpa) {
                // WPA/WPA2
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            } else if (capabilities.contains("WEP")) {
                // WEP
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
            }

            // KeyManagment
            if (capabilities.contains("IEEE802.1X")) {
                // WPA/WPA2-Enterprise
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X)
            } else if (capabilities.contains("WPA") && capabilities.contains("EAP")) {
                // WPA/WPA2-EAP
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP)
            } else if (capabilities.contains("WPA") && capabilities.contains("PSK")) {
                // WPA_PSK - WPA
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            } else if (capabilities.contains("WPA2") && capabilities.contains("PSK")) {
                // WPA_PSK - WPA2
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            } else if (capabilities.contains("WPA3") && capabilities.contains("PSK")) {
                // WPA_PSK - WPA3
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            } else {
                // Open Network
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }

            // Cipher
            if (capabilities.contains("CCMP") || capabilities.contains("TKIP")) {
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            }


            // An empty password leaves every key field unset.
            if (preSharedKey.isNotEmpty()) {
                if (capabilities.contains("WEP")) {
                    // A key of 10, 26 or 58 hex digits is stored bare as a raw WEP key. Anything
                    // else is quoted as an ASCII key, e.g. 0A1B2C3D4E stays as is and secret or
                    // 12345 becomes "secret" or "12345".
                    if (preSharedKey.length in listOf(10, 26, 58) && preSharedKey.matches("\\p{XDigit}+".toRegex())) {
                        config.wepKeys[0] = preSharedKey
                    } else {
                        config.wepKeys[0] = preSharedKey.quoted()
                    }
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                    config.wepTxKeyIndex = 0
                } else {
                    config.preSharedKey = preSharedKey.quoted()
                }
            }
        } else {
            // KeyManagment
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP)

            // Auth algorithm
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP)

            // Cipher
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE)

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)

            // Protocol
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)

            // Without capabilities, the password is always stored as a quoted pre-shared key.
            config.preSharedKey = preSharedKey.quoted()
        }
    }

    @SuppressLint("MissingPermission")
    private fun disconnectFromWiFi() {
        getWiFiConnectionInfo()?.let { info ->
            wifiManager!!.disableNetwork(info.networkId)
            wifiManager!!.removeNetwork(info.networkId)
            wifiManager!!.disconnect()
        }
    }

    @SuppressLint("MissingPermission")
    private fun connectToWiFi(ssid: String, password: String) {
        var priority = 0
        getWifiConfiguredNetworks().forEach { network ->
            if (network.SSID.unquoted() == ssid) {
                wifiManager?.removeNetwork(network.networkId)
                wifiManager?.saveConfiguration()
            }
            priority = max(priority, network.priority)
        }

        val config = WifiConfiguration()
        config.status = WifiConfiguration.Status.ENABLED
        config.priority = priority + 1
        config.SSID = ssid.quoted()
        // Marking the network hidden makes the system probe for the SSID even when it is not
        // broadcast.
        config.hiddenSSID = true

        // Clears these bitsets so that only the choices made by setupSecurity apply.
        config.allowedProtocols.clear()
        config.allowedAuthAlgorithms.clear()
        config.allowedKeyManagement.clear()
        config.allowedPairwiseCiphers.clear()

        // If the SSID has not been scanned yet, the capabilities are empty and setupSecurity falls
        // back to its permissive branch.
        val capabilities = listScanWifi[ssid]?.getCapabilities() ?: ""
        setupSecurity(config, capabilities, password)

        // addNetwork returns -1 on failure, and a missing WifiManager is mapped to the same value.
        val netId = wifiManager?.addNetwork(config) ?: -1
        logE(this, "WiFiAPIBelow10 below netId = $netId")

        // Removes the current network before enabling the new one. enableNetwork with
        // attemptConnect set to true also disables the other saved networks.
        disconnectFromWiFi()
        if (netId != -1) {
            wifiManager?.enableNetwork(netId, true)
            wifiManager?.reconnect()
        }
    }

    /**
     * lastSSID is set before any receiver or callback is registered, so compareSSID already sees
     * the target. Connecting is always emitted before any callback state.
     */
    @SuppressLint("MissingPermission")
    override fun connect(
        context: Context,
        ssid: String,
        password: String,
        useSavedNetwork: Boolean
    ): Flow<WiFiState> = callbackFlow {
        logE(this, "WiFiAPIBelow10 Start callbackFlow")
        lastSSID = ssid

        trySend(WiFiState.Connecting)
        logE(this, "before awaitClose useSavedNetwork $useSavedNetwork")

        var job: Job? = null
        try {
            // Everything is registered before any connection change so that no early events are
            // missed.
            context.registerReceiver(scanReceiver, getScanIntentFilter())
            registerNetworkReceiver(context, this)
            registerNetworkCallBack(this)
            job = scanWiFi(this)

            this@WiFiAPIBelow10.useSavedNetwork = useSavedNetwork
            // In saved-network mode, nothing is written. Only the current network is removed, and
            // compareSSID accepts every event.
            if (!useSavedNetwork) connectToWiFi(ssid, password) else disconnectFromWiFi()
        } catch (e: Exception) {
            // A failure closes the flow with it, so awaitClose below still unregisters everything.
            close(e)
        }


        // Suspends until the collector cancels or close is called. Unregister failures are
        // swallowed so that the disconnect and the lastSSID reset still run.
        awaitClose {
            try {
                job?.cancel()
                context.unregisterReceiver(scanReceiver)
                networkReceiver?.let { context.unregisterReceiver(it) }
                connectivityManager?.unregisterNetworkCallback(networkCallback)
            } catch (e: Exception) {
            }
            disconnectFromWiFi()
            lastSSID = ""
            logE(this, "WiFiAPIBelow10 awaitClose")
        }
    }
}
