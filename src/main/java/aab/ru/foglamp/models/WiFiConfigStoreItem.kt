package aab.ru.foglamp.models

data class WiFiConfigStoreItem(
    val ssid: String = "",
    val preSharedKey: String = ""
)
