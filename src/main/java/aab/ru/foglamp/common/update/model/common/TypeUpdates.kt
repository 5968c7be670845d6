/*
 * Closed set of update kinds; the three firmware variants carry the current version string, and
 * the other three are singletons with no data.
 */
package aab.ru.foglamp.common.update.model.common

sealed class TypeUpdates {
    data object UpdateList : TypeUpdates()
    data object UpdateAvailableAPK : TypeUpdates()
    data object APKOnline : TypeUpdates()
    data class UpdateAvailableFirmware(val currentVersion:String) : TypeUpdates()
    data class FirmwareOnline(val currentVersion:String) : TypeUpdates()
    data class FirmwareOffline(val currentVersion:String) : TypeUpdates()
}
