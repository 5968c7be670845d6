/*
 * Each API request is described by a path name and optional parameters; SetSSID sends Wi-Fi
 * credentials as a map.
 */
package aab.ru.foglamp.models

sealed class APIServiceAction(val path: String, val params: Any? = null) {
    data class SetSSID(val ssid: String, val password: String) : APIServiceAction(
            path = "setSSID",
            params = mapOf("ssid" to ssid, "password" to password)
    )
}
