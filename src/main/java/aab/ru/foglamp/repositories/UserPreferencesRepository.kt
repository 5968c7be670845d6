/*
 * Keeps the app's user settings in a Preferences DataStore file and turns them into a
 * UserPreferences model. Reads and writes share the typed keys in the companion object. Reading
 * goes through userPreferencesFlow, which fills in each key's stored value or, if the key is
 * missing, the value from a new UserPreferences(). Writing goes through setPreferences, which
 * takes one UserPreferencesType variant and changes only that variant's keys inside a single edit
 * transaction. Speed and angle thresholds are kept as a fixed run of indexed keys, not as one list
 * value.
 */
package aab.ru.foglamp.repositories

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.models.UserPreferencesType.AKPPPosition
import aab.ru.foglamp.models.UserPreferencesType.AKPPRightPadding
import aab.ru.foglamp.models.UserPreferencesType.AgreeLicense
import aab.ru.foglamp.models.UserPreferencesType.AngleMoreThan
import aab.ru.foglamp.models.UserPreferencesType.AutoControlFogLamp
import aab.ru.foglamp.models.UserPreferencesType.ControlAdminCarDriving
import aab.ru.foglamp.models.UserPreferencesType.ControlDayNight
import aab.ru.foglamp.models.UserPreferencesType.LastPaths
import aab.ru.foglamp.models.UserPreferencesType.LastTimeRefresh
import aab.ru.foglamp.models.UserPreferencesType.ManualMode
import aab.ru.foglamp.models.UserPreferencesType.MenuItemRightPadding
import aab.ru.foglamp.models.UserPreferencesType.SpeedLessThan
import aab.ru.foglamp.models.UserPreferencesType.SteeringWheelButtonClick
import aab.ru.foglamp.models.UserPreferencesType.TimeUpdate
import aab.ru.foglamp.models.UserPreferencesType.WiFi
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The Singleton scope means one instance owns the DataStore delegate, and the DataStore library
 * does not allow two active DataStores on the same file in one process.
 */
@Singleton
class UserPreferencesRepository @Inject constructor(@ApplicationContext val applicationContext: Context) {

    /**
     * The name is the file on disk, so renaming it makes every read fall back to defaults, because
     * the settings saved under the old name are no longer found.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "option_data")

    companion object {
        // This count sets how many indexed keys exist for speed and angle thresholds. getListInt
        // reads only this many positions, and any further entries in a default list keep their
        // default values.
        private const val COUNT_KEY_SPEED_ANGLE = 3
        val keyIsInitWIFI = booleanPreferencesKey("keyIsInitWIFI")
        val keyWifiSsid = stringPreferencesKey("keyWifiSsid")
        val keyWifiPassword = stringPreferencesKey("keyWifiPassword")
        val keyAppTheme = stringPreferencesKey("keyAppTheme")
        // Builds keys keySpeedLessThan0 through keySpeedLessThan2, one for each threshold
        // position.
        val keySpeedLessThan = List(COUNT_KEY_SPEED_ANGLE) { index -> intPreferencesKey("keySpeedLessThan$index") }

        // An index from 0 to 2 maps to its own indexed key. Any other index, for example 5 or -1,
        // falls back to the bare key "keySpeedLessThan", which the flow never reads, so that write
        // is never seen in the emitted preferences.
        private fun keySpeedLessThan(index: Int): Preferences.Key<Int> {
            return when (index) {
                in keySpeedLessThan.indices -> keySpeedLessThan[index]
                else -> intPreferencesKey("keySpeedLessThan")
            }
        }

        // Follows the same indexed scheme as the speed keys, giving keyAngleMoreThan0 through
        // keyAngleMoreThan2.
        val keyAngleMoreThan = List(COUNT_KEY_SPEED_ANGLE) { index -> intPreferencesKey("keyAngleMoreThan$index") }

        // Follows the same mapping as keySpeedLessThan(index): an out-of-range index goes to the
        // bare key "keyAngleMoreThan", which the flow does not read.
        private fun keyAngleMoreThan(index: Int): Preferences.Key<Int> {
            return when (index) {
                in keyAngleMoreThan.indices -> keyAngleMoreThan[index]
                else -> intPreferencesKey("keyAngleMoreThan")
            }
        }

        // The string names are how values are identified in the file. Changing a name leaves the
        // old value stored but unread, and the default is used in its place.
        val keyManualMode = booleanPreferencesKey("keyManualMode")
        val keyAkppRightPadding = floatPreferencesKey("keyAkppRightPadding")
        val keyAkppPosition = intPreferencesKey("keyAkppPosition")
        val keyControlDayNight = booleanPreferencesKey("keyControlDayNight")
        val keyMenuItemRightPadding = intPreferencesKey("keyMenuItemRightPadding")
        val keyAgreeLicense = booleanPreferencesKey("keyAgreeLicense")
        val keyControlAdminCarDriving = booleanPreferencesKey("keyControlAdminCarDriving")
        val keyAutoControlFogLamp = booleanPreferencesKey("keyAutoControlFogLamp")
        val keySteeringWheelButtonClick = intPreferencesKey("keySteeringWheelButtonClick")
        val keyLastPathSelectFirmware = stringPreferencesKey("keyLastPathSelectFirmware")
        val keyLastPathSaveScreenshot = stringPreferencesKey("keyLastPathSaveScreenshot")
        // Both timestamps hold milliseconds from System.currentTimeMillis(), written by
        // setPreferences.
        val keyLastTimeUpdate = longPreferencesKey("keyLastTimeUpdate")
        val keyLastTimeRefresh = longPreferencesKey("keyLastTimeRefresh")
    }

    /**
     * Each typed getter returns the stored value when the key is present. When it is absent, it
     * returns the supplied default.
     */
    private fun Preferences.getString(key: Preferences.Key<String>, default: String) =
        this[key] ?: default

    private fun Preferences.getLong(key: Preferences.Key<Long>, default: Long) =
        this[key] ?: default

    private fun Preferences.getInt(key: Preferences.Key<Int>, default: Int) =
        this[key] ?: default

    private fun Preferences.getFloat(key: Preferences.Key<Float>, default: Float) =
        this[key] ?: default

    /**
     * Starts from a copy of the defaults and overwrites each position that has a stored value, so
     * the result always has the same size as defaultList. For example, defaults [a, b, c] with
     * only position 1 stored as 40 give [a, 40, c].
     */
    private fun Preferences.getListInt(
        keyList: List<Preferences.Key<Int>>,
        defaultList: List<Int>
    ): List<Int> {
        val resultList = defaultList.toMutableList()
        for (i in defaultList.indices) {
            // Skips positions beyond the key list, so those positions keep their defaults and no
            // index error is thrown.
            val key = keyList.getOrNull(i) ?: continue
            this[key]?.let { resultList[i] = it }
        }
        // Returns a read-only copy so callers cannot change the working list.
        return resultList.toList()
    }

    private fun Preferences.getBoolean(key: Preferences.Key<Boolean>, default: Boolean) =
        this[key] ?: default

    /**
     * A new UserPreferences is emitted each time the stored data changes. The catch comes before
     * map, so the empty preferences it emits still pass through map and become a full default
     * model. After catch emits, the upstream has ended and the flow completes.
     */
    val userPreferencesFlow: Flow<UserPreferences> = applicationContext.dataStore.data
        .catch {
            // Read errors give empty preferences, so the defaults are emitted in their place
            emit(emptyPreferences())
        }.map { preferences ->
            val default = UserPreferences()
            val isInitWifi = preferences.getBoolean(keyIsInitWIFI, default.isInitWIFI)
            val ssid = preferences.getString(keyWifiSsid, default.wifiSSID)
            val password = preferences.getString(keyWifiPassword, default.wifiPassword)
            val lastTimeUpdate = preferences.getLong(keyLastTimeUpdate, default.lastTimeUpdate)
            val lastTimeRefresh = preferences.getLong(keyLastTimeRefresh, default.lastTimeRefresh)
            val speedLessThan =
                preferences.getListInt(keySpeedLessThan, default.speedLessThan)
            val angleMoreThan =
                preferences.getListInt(keyAngleMoreThan, default.angleMoreThan)
            val manualMode = preferences.getBoolean(keyManualMode, default.manualMode)
            val agreeLicense = preferences.getBoolean(keyAgreeLicense, default.agreeLicense)
            val akppRightPadding = preferences.getFloat(keyAkppRightPadding, default.akppRightPadding)
            val akppPosition = preferences.getInt(keyAkppPosition, default.akppPosition)
            val controlDayNight =
                preferences.getBoolean(keyControlDayNight, default.controlDayNight)
            val menuItemRightPadding =
                preferences.getInt(keyMenuItemRightPadding, default.menuItemRightPadding)
            val autoControlFogLamp =
                preferences.getBoolean(keyAutoControlFogLamp, default.autoControlFogLamp)
            val steeringWheelButtonClick =
                preferences.getInt(keySteeringWheelButtonClick, default.steeringWheelButtonClick)
            val adminControlEcarxCarDriving =
                preferences.getBoolean(keyControlAdminCarDriving, default.adminControlEcarxCarDriving)
            val lastPathSelectFirmware =
                preferences.getString(keyLastPathSelectFirmware, default.lastPathSelectFirmware)
            val lastPathSaveScreenshot =
                preferences.getString(keyLastPathSaveScreenshot, default.lastPathSaveScreenshot)
            // Fields are passed by name, so every stored key reaches its matching field no matter
            // the constructor's parameter order.
            UserPreferences(
                isInitWIFI = isInitWifi,
                wifiSSID = ssid,
                wifiPassword = password,
                speedLessThan = speedLessThan,
                angleMoreThan = angleMoreThan,
                manualMode = manualMode,
                agreeLicense = agreeLicense,
                akppRightPadding = akppRightPadding,
                akppPosition = akppPosition,
                controlDayNight = controlDayNight,
                menuItemRightPadding = menuItemRightPadding,
                autoControlFogLamp = autoControlFogLamp,
                steeringWheelButtonClick = steeringWheelButtonClick,
                adminControlEcarxCarDriving = adminControlEcarxCarDriving,
                lastPathSelectFirmware = lastPathSelectFirmware,
                lastPathSaveScreenshot = lastPathSaveScreenshot,
                lastTimeUpdate = lastTimeUpdate,
                lastTimeRefresh = lastTimeRefresh
            )
        }

    /**
     * Compares the stored value with the new one and writes only when they differ. A missing key
     * reads as null, so the first write for a key always happens.
     */
    private fun <T> MutablePreferences.updateIfNotSame(key: Preferences.Key<T>, value: T) {
        if (this[key] != value) this[key] = value
    }

    /**
     * Runs as one DataStore edit transaction, so every key set for a variant is committed
     * together. No exception is caught here, so a failed edit propagates to the caller.
     */
    suspend fun setPreferences(userPreferencesType: UserPreferencesType) {
        applicationContext.dataStore.edit { preferences ->
            when (userPreferencesType) {
                is WiFi -> {
                    // Uses a plain assignment, not updateIfNotSame, so the flag and credentials
                    // are written even when they equal the stored values.
                    preferences[keyIsInitWIFI] = true
                    preferences[keyWifiSsid] = userPreferencesType.ssid
                    preferences[keyWifiPassword] = userPreferencesType.password
                    if (userPreferencesType.updateLastTimeUpdate) {
                        // The update timestamp is refreshed only when the variant asks for it, and
                        // is otherwise left as stored.
                        preferences[keyLastTimeUpdate] = System.currentTimeMillis()
                    }
                }
                is SpeedLessThan -> preferences.updateIfNotSame(keySpeedLessThan(userPreferencesType.index), userPreferencesType.speedLessThan)
                is AngleMoreThan -> preferences.updateIfNotSame(keyAngleMoreThan(userPreferencesType.index), userPreferencesType.angleMoreThan)
                is ManualMode -> preferences[keyManualMode] = userPreferencesType.manualMode
                is AgreeLicense -> preferences.updateIfNotSame(keyAgreeLicense, userPreferencesType.value)
                is AKPPRightPadding -> preferences.updateIfNotSame(keyAkppRightPadding, userPreferencesType.value)
                is AKPPPosition -> preferences.updateIfNotSame(keyAkppPosition, userPreferencesType.value)
                is ControlDayNight -> preferences.updateIfNotSame(keyControlDayNight, userPreferencesType.value)
                is MenuItemRightPadding -> preferences.updateIfNotSame(keyMenuItemRightPadding, userPreferencesType.value)
                is ControlAdminCarDriving -> preferences.updateIfNotSame(keyControlAdminCarDriving, userPreferencesType.value)
                is AutoControlFogLamp -> preferences.updateIfNotSame(keyAutoControlFogLamp, userPreferencesType.value)
                is SteeringWheelButtonClick -> preferences.updateIfNotSame(keySteeringWheelButtonClick, userPreferencesType.value)
                is LastPaths -> {
                    // A null path leaves its key unchanged, so one call can update either path,
                    // both, or neither.
                    userPreferencesType.lastPathSelectFirmware?.let { preferences.updateIfNotSame(keyLastPathSelectFirmware, it) }
                    userPreferencesType.lastPathSaveScreenshot?.let { preferences.updateIfNotSame(keyLastPathSaveScreenshot, it) }
                }
                is TimeUpdate -> preferences[keyLastTimeUpdate] = userPreferencesType.lastTimeUpdate
                // The current time almost never equals the stored one, so this write nearly always
                // happens.
                LastTimeRefresh -> preferences.updateIfNotSame(keyLastTimeRefresh, System.currentTimeMillis())
            }
        }
    }
}
