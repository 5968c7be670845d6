/*
 * Wraps an Android Wi-Fi scan result and exposes only its capabilities string.
 */
package aab.ru.foglamp.models

import android.net.wifi.ScanResult

data class WiFiItem(
    private val scanResult: ScanResult
) {
    fun getCapabilities(): String = scanResult.capabilities
}
