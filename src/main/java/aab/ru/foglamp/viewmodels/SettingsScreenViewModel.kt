/*
 * A Hilt-injected view model for a settings screen that sends fog lamp commands and saves user
 * preferences, all through one WiFiRepository. Its read-only properties pass through the
 * repository's preference flow, Wi-Fi status and lamp state, so the screen observes the same state
 * the repository updates. Each action runs in viewModelScope and waits for the repository's
 * success flag. It then may show a toast and may pass the flag to a callback. Any pending work is
 * cancelled when the view model is cleared.
 */
package aab.ru.foglamp.viewmodels

import aab.ru.foglamp.R
import aab.ru.foglamp.models.FogItem
import aab.ru.foglamp.models.FogItemKey
import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.models.fog.FogLampAction
import aab.ru.foglamp.models.fog.FogLampCommandType
import aab.ru.foglamp.repositories.UserPreferencesRepository
import aab.ru.foglamp.repositories.WiFiRepository
import aab.ru.foglamp.services.showToast
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.resString

import android.app.Application

import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsScreenViewModel
@Inject
constructor(
    application: Application,
    private val _wiFiRepository: WiFiRepository
) : BaseViewModel(application) {

    init {

        logE(this, "INIT")
    }

    internal val wiFiRepository: WiFiRepository get() = _wiFiRepository

    // The preferences repository is reached through the Wi-Fi repository, so saveWiFi writes to
    // the same store whose flow is exposed here.
    val userPreferencesRepository: UserPreferencesRepository get() = wiFiRepository.userPreferencesRepository

    val userPreferences: Flow<UserPreferences> get() = userPreferencesRepository.userPreferencesFlow

    val statusWiFi: StateFlow<Pair<String, Int>> get() = wiFiRepository.statusWiFi

    val stateFogLamp: StateFlow<FogLamp> get() = wiFiRepository.stateFogLamp

    override fun onCleared() {
        logE(this, "onCleared()")
        super.onCleared()
    }

    // The save is fire-and-forget: no result or error is reported to the caller.
    fun saveUserPreferences(userPreferencesType: UserPreferencesType) {
        viewModelScope.launch { wiFiRepository.userPreferencesRepository.setPreferences(userPreferencesType) }
    }

    fun saveWiFi(params: List<FogItem>, onResult: ((isSuccess: Boolean, values: List<String>) -> Unit)) {

        // A missing SSID or Password item becomes an empty string rather than null, so the command
        // is still sent. For example, params holding only an SSID item sends listOf(ssid, "").
        val ssid = params.firstOrNull { it.fogItemKey == FogItemKey.SSID }?.value.orEmpty()
        val password = params.firstOrNull { it.fogItemKey == FogItemKey.Password }?.value.orEmpty()

        viewModelScope.launch {

            val paramsToSend = listOf(
                ssid,
                password
            )

            // SetSSID expects the SSID first and the password second, matching the order of
            // paramsToSend.
            var isSuccess =
                wiFiRepository.sendFogLampCommand(FogLampAction(FogLampCommandType.SetSSID, paramsToSend))

            // Preferences are stored only after the lamp reports success, so on failure the saved
            // SSID and password stay unchanged.
            val message = if (!isSuccess)
                String.format(resString(R.string.settings_wizard_ssid_password_save_error, context), "")
            else {
                wiFiRepository.userPreferencesRepository.setPreferences(UserPreferencesType.WiFi(ssid = ssid, password = password))
                resString(R.string.settings_wizard_ssid_password_save_ok, context)
            }

            showToast(context, message)

            // The callback runs after the toast and receives the values that were sent, even when
            // the send failed.
            onResult(isSuccess, paramsToSend)

        }
    }

    // RESET is sent with no parameters and shows no toast, so the caller must present the outcome
    // itself.
    fun resetWiFi(
        onResult: ((Boolean) -> Unit)
    ) {
        viewModelScope.launch {

            var isSuccess = wiFiRepository.sendFogLampCommand(
                FogLampAction(
                    fogLampCommandType = FogLampCommandType.RESET,
                    params = listOf()
                )
            )

            onResult(isSuccess)
        }
    }

    // Each parameter is converted with toString, so a list of any type can be sent. This overload
    // always shows a toast with the result and gives the caller no callback.
    fun <T> sendCommand(fogLampCommandType: FogLampCommandType,
                        params: List<T> = emptyList()
                        ) {
        viewModelScope.launch {
            logE(this,"!!!Result run command  :: ${fogLampCommandType}")

            val isSuccess = wiFiRepository.sendFogLampCommand(
                FogLampAction(
                    fogLampCommandType = fogLampCommandType,
                    params = params.map { it.toString() }
                )
            )

            val text = if (isSuccess)
                String.format(resString(R.string.settingscreen_command_ok, context), "")
            else {
                String.format(resString(R.string.settingscreen_command_error, context), "")
            }

            showToast(context, text)
        }
    }

    // With a callback, the toast is optional and off by default. This overload uses different ok
    // and error strings from the toast-only overload, and the callback is invoked whether or not
    // the command succeeded.
    fun <T> sendCommand(fogLampCommandType: FogLampCommandType,
                        params: List<T> = emptyList(),
                        isShowToast: Boolean = false,
                        onResult: ((Boolean) -> Unit)) {
        viewModelScope.launch {
            logE(this,"!!!Result run command  :: ${fogLampCommandType.code}")

            val isSuccess = wiFiRepository.sendFogLampCommand(
                FogLampAction(
                    fogLampCommandType = fogLampCommandType,
                    params = params.map { it.toString() }
                )
            )

            val text = if (isSuccess)
                String.format(resString(R.string.settingscreen_send_command_ok, context), "")
            else {
                String.format(resString(R.string.settingscreen_send_command_error, context), "")
            }

            if(isShowToast)
                showToast(context, text)

            onResult(isSuccess)
        }
    }


}
