package aab.ru.foglamp.models

import aab.ru.foglamp.interfaces.IWiFiAPI
import aab.ru.foglamp.utils.logE

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.annotation.RequiresApi

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Android 10 and later: the app asks the system for the lamp's network (WifiNetworkSpecifier, no
 * internet) and binds the process to it while it is available. The flow reports the same states as
 * WiFiAPIBelow10. useSavedNetwork is not used: the specifier always names the network.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class WiFiAPI10 : IWiFiAPI {

    override fun connect(
        context: Context,
        ssid: String,
        password: String,
        useSavedNetwork: Boolean
    ): Flow<WiFiState> = callbackFlow {
        logE(this, "WiFiAPI10 Start callbackFlow")
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        trySend(WiFiState.Connecting)

        // An empty password means an open network.
        val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid)
            .apply { if (password.isNotEmpty()) setWpa2Passphrase(password) }
            .build()
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                logE(this, "WiFiAPI10 Network is available: $network")
                connectivityManager?.bindProcessToNetwork(network)
                trySend(WiFiState.Available(network))
            }

            override fun onUnavailable() {
                logE(this, "WiFiAPI10 Network is unavailable")
                trySend(WiFiState.Unavailable)
                if (wifiManager?.isWifiEnabled == false) trySend(WiFiState.WiFiOff)
                connectivityManager?.bindProcessToNetwork(null)
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                trySend(WiFiState.Losing(network, maxMsToLive))
            }

            override fun onLost(network: Network) {
                logE(this, "WiFiAPI10 Network is lost: $network")
                connectivityManager?.bindProcessToNetwork(null)
                trySend(WiFiState.Lost(network))
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                trySend(WiFiState.CapabilitiesChanged(network, networkCapabilities))
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                logE(this, "WiFiAPI10 Network link properties changed: $linkProperties")
                trySend(WiFiState.LinkPropertiesChanged(network, linkProperties))
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                trySend(WiFiState.BlockedStatusChanged(network, blocked))
            }
        }
        connectivityManager?.requestNetwork(networkRequest, networkCallback)

        awaitClose {
            try {
                connectivityManager?.unregisterNetworkCallback(networkCallback)
            } catch (e: Exception) {
            }
            connectivityManager?.bindProcessToNetwork(null)
            logE(this, "WiFiAPI10 awaitClose")
        }
    }
}
