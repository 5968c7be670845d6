/*
 * Defines a closed set of preference values, each subclass carrying the typed payload for one
 * setting, so a when over UserPreferencesType can cover every case without an else branch.
 */
package aab.ru.foglamp.models

sealed class UserPreferencesType {
    data class ManualMode(val manualMode: Boolean) : UserPreferencesType()
    data class AutoControlFogLamp(val value: Boolean) : UserPreferencesType()
    data class ControlAdminCarDriving(val value: Boolean) : UserPreferencesType()
    data class ControlDayNight(val value: Boolean) : UserPreferencesType()

    /**
     * updateLastTimeUpdate defaults to true unless the caller passes false.
     */
    data class WiFi(
        val ssid: String,
        val password: String,
        val updateLastTimeUpdate: Boolean = true
    ) : UserPreferencesType()

    data class AngleMoreThan(val index: Int, val angleMoreThan: Int) : UserPreferencesType()
    data class SpeedLessThan(val index: Int, val speedLessThan: Int) : UserPreferencesType()
    data class AKPPPosition(val value: Int) : UserPreferencesType()
    data class AKPPRightPadding(val value: Float) : UserPreferencesType()
    data class MenuItemRightPadding(val value: Int) : UserPreferencesType()
    data class SteeringWheelButtonClick(val value: Int) : UserPreferencesType()
    data class TimeUpdate(val lastTimeUpdate: Long) : UserPreferencesType()
    data class AgreeLicense(val value: Boolean) : UserPreferencesType()
    /**
     * A singleton with no payload, whose toString returns the fixed name LastTimeRefresh.
     */
    data object LastTimeRefresh : UserPreferencesType() {
        override fun toString(): String {
            return "LastTimeRefresh"
        }

    }

    /**
     * Both paths are nullable and default to null, so either can be set alone:
     * LastPaths(lastPathSaveScreenshot = p) leaves lastPathSelectFirmware null.
     */
    data class LastPaths(
        val lastPathSelectFirmware: String? = null,
        val lastPathSaveScreenshot: String? = null
    ) : UserPreferencesType()
}
