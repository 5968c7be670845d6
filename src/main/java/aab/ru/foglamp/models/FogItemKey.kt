/*
 * Defines a closed set of serializable singleton keys, and every object here passes a null tag to
 * the base class.
 */
package aab.ru.foglamp.models

import java.io.Serializable

/**
 * Because the class is sealed, a `when` over a FogItemKey can cover all fourteen objects without
 * an else branch; data object gives each a toString equal to its name.
 */
sealed class FogItemKey(val tag: Any?):Serializable {
    data object FreeStatus : FogItemKey(null)
    data object Password : FogItemKey(null)
    data object SerialNumber : FogItemKey(null)
    data object MAC : FogItemKey(null)
    data object SSID : FogItemKey(null)
    data object IpDetected : FogItemKey(null)
    data object StateRelayLeft : FogItemKey(null)
    data object StateRelayRight : FogItemKey(null)
    data object StateRelayBoth : FogItemKey(null)
    data object DelayOffRelay : FogItemKey(null)
    data object PTFAngleMoreThan : FogItemKey(null)
    data object PTFSpeedLessThan : FogItemKey(null)
    data object Version : FogItemKey(null)
    data object Unknown: FogItemKey(null)
}
