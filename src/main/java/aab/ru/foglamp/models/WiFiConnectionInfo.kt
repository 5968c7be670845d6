package aab.ru.foglamp.models

/**
 * isConnect false means disconnect only; isInit connects with the built-in credentials, otherwise
 * params (ssid, password) are used.
 */
data class WiFiConnectionInfo(
    val isConnect: Boolean,
    val isInit: Boolean,
    val params: List<String>
) {
    companion object {
        fun create(isConnect: Boolean, isInit: Boolean, ssid: String, password: String) =
            WiFiConnectionInfo(isConnect, isInit, listOf(ssid, password))
    }
}
