/*
 * Holds an optional on/off flag and a name, defaulting to null and empty.
 */
package aab.ru.foglamp.models

data class FogWiFiInfo(val onOff: Boolean? = null, val name: String = "")
