package aab.ru.foglamp.models

import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager

/**
 * Object states carry no data; class states carry the Network the event refers to.
 */
sealed class WiFiState {
        data object Connecting : WiFiState() // Подключаемся
        data object Connected : WiFiState() // Подключились
        data object Disconnected : WiFiState() // Отключились
        data object Unavailable : WiFiState() // Сеть недоступна
        data object WiFiOff : WiFiState() //WiFi выключен
        data class Available(
                val network: Network
        ) : WiFiState() // Сеть появилась в зоне доступа
        /**
         * maxMsToLive is in milliseconds: 3000 means the link should drop in about three seconds.
         */
        data class Losing(
                val network: Network,
                val maxMsToLive:Int
        ) : WiFiState() // Подключение будет потеряно через maxMsToLive, значение в мс
        data class Lost(
                val network: Network
        ) : WiFiState() // Подключение потеряно полностью
        data class CapabilitiesChanged(
                val network: Network,
                val networkCapabilities: NetworkCapabilities
        ) : WiFiState() // Полная статистика подключения
        data class BlockedStatusChanged(
                val network: Network,
                val blocked: Boolean
        ) : WiFiState() // Потеря связи с сетью
        data class LinkPropertiesChanged(
                val network: Network,
                val linkProperties: LinkProperties
        ) : WiFiState() // Подключены, доступ к сети


        /**
         * The WifiManager here may be null, so readers must check before use.
         */
        data class WM_NETWORK_STATE_CHANGED_ACTION(
                val wifiManager: WifiManager?
        ) : WiFiState()
}
