/*
 * Provides default helpers that read Wi-Fi status from Android's ConnectivityManager and
 * WifiManager. Only connect has no body, so implementers must supply it. getIPFromCurrentWiFi is a
 * one-shot check of whether the active network uses Wi-Fi transport. networkState and
 * getCurrentWiFiInfo are cold callback flows, each fetching its system service lazily inside the
 * flow. One emits a WiFiState.Lost for each lost internet-capable Wi-Fi network; the other polls
 * the enabled flag and SSID every two seconds until the collector cancels.
 */
package aab.ru.foglamp.interfaces

import aab.ru.foglamp.models.FogWiFiInfo
import aab.ru.foglamp.models.WiFiState
import aab.ru.foglamp.models.fog.FogLampExceptionsWiFiInfo
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.unquoted
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive

interface IWiFiAPI {

    private fun createException() {
        throw Exception()
    }

    fun getIPFromCurrentWiFi(
        wifiManager: WifiManager?,
        connectivityManager: ConnectivityManager?
    ): WiFiState {
        // With a null manager or no active network this returns Disconnected at once, and the
        // elvis return smart-casts connectivityManager to non-null for the next line.
        val network = connectivityManager?.activeNetwork ?: return WiFiState.Disconnected
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        // Comparing with true treats null capabilities as not Wi-Fi, so a cellular-only or unknown
        // network yields Disconnected.
        return if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
            WiFiState.WM_NETWORK_STATE_CHANGED_ACTION(wifiManager)
        } else WiFiState.Disconnected
    }

    fun networkState(context: Context): Flow<WiFiState> = callbackFlow {

        val connectivityManager by lazy {
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                logE(
                    "TRY onLost(network: Network)"
                )
                trySend(
                    WiFiState.Lost(network)
                )
            }

            override fun onAvailable(network: Network) {}

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
            }
        }
        // Only Wi-Fi networks with internet capability match this request, so onLost fires just
        // for them. If the service cast failed, nothing is registered and the flow only waits for
        // cancellation.
        connectivityManager?.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            callback
        )
        // callbackFlow requires the block to suspend here; the callback stays registered until the
        // collector cancels, and then it is unregistered.
        awaitClose {
            logE("awaitClose networkState WiFi")
            connectivityManager?.unregisterNetworkCallback(callback)
        }
    }

    fun getCurrentWiFiInfo(context: Context): Flow<FogWiFiInfo> = callbackFlow {

        val connectivityManager by lazy {
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        }

        val wifiManager by lazy {
            context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        }

        // Polls the Wi-Fi state every 2 seconds while the flow is active
        while (isActive) {
            try {
                val isWiFiOn = wifiManager?.isWifiEnabled
                // A null connectionInfo throws a custom exception that carries the enabled flag,
                // so the catch block can still report whether Wi-Fi is on, without an SSID.
                val wifiInfo: WifiInfo = wifiManager?.connectionInfo
                    ?: throw FogLampExceptionsWiFiInfo(FogWiFiInfo(isWiFiOn))

                trySend(
                    FogWiFiInfo(
                        isWiFiOn,
                        wifiInfo.ssid.unquoted().replace("<unknown ssid>", "")
                    )
                )
            } catch (e: Exception) {
                // Any other exception sends a default FogWiFiInfo, and polling continues on the
                // next tick.
                trySend(if (e is FogLampExceptionsWiFiInfo) e.fogWiFiInfo else FogWiFiInfo())
            }

            delay(
                2000L
            )
        }
        // This is reached only after cancellation ends the loop, and it just logs.
        awaitClose {
            logE("awaitClose getCurrentWiFiName()")
        }
    }

    fun connect(
        context: Context,
        ssid: String,
        password: String,
        useSavedNetwork: Boolean = false
    ): Flow<WiFiState>
}
