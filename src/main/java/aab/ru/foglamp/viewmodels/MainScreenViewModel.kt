/*
 * Exposes the Wi-Fi and Ecarx repositories' state flows to the UI and runs two preference writes
 * on the view model's own coroutine scope. Each read is a getter, so every access returns the
 * repository's current flow object rather than a copy kept here. Writes are launched in
 * viewModelScope, so they are cancelled when the model is cleared. Switching the relay stores the
 * toggled manual mode first and only then sends the matching relay command. Exceptions from both
 * writes are swallowed.
 */
package aab.ru.foglamp.viewmodels

import aab.ru.foglamp.models.FogWiFiInfo
import aab.ru.foglamp.models.PanelTypeCar
import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.models.ecarx.Ecarx
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.models.fog.FogLampAction
import aab.ru.foglamp.models.fog.FogLampCommandType
import aab.ru.foglamp.receivers.EcarxKeyInfo
import aab.ru.foglamp.repositories.EcarxRepository
import aab.ru.foglamp.repositories.WiFiRepository
import aab.ru.foglamp.utils.logE

import android.app.Application

import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlin.Pair

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class MainScreenViewModel @Inject constructor(
    application: Application,
    private val _wiFiRepository: WiFiRepository,
    private val _ecarxRepository:  EcarxRepository
) : BaseViewModel(application){

    init {
        logE(this, "INIT")
    }

    internal val wiFiRepository get() = _wiFiRepository

    private val ecarxRepository get() = _ecarxRepository

    val userPreferences: Flow<UserPreferences> get() = wiFiRepository.userPreferencesRepository.userPreferencesFlow

    val stateFogLamp: StateFlow<FogLamp> get() = wiFiRepository.stateFogLamp

    val stateEcarxKeyInfo: StateFlow<EcarxKeyInfo> get() = wiFiRepository.stateEcarxKeyInfo

    val stateEcarx: StateFlow<Ecarx> get() = ecarxRepository.stateEcarx

    val stateFogWiFiInfo: StateFlow<FogWiFiInfo> get() = wiFiRepository.stateFogWiFiInfo

    val stateFogLampDown: StateFlow<Pair<Boolean, Long>> get() = wiFiRepository.stateFogLampDown

    val stateFogLampUp: StateFlow<Pair<Boolean, Long>> get() = wiFiRepository.stateFogLampUp

    /**
     * Returns the launched Job, so a caller can wait on or cancel the write.
     */
    fun setLastTimeUpdate(userPreferences: UserPreferences) = viewModelScope.launch {
        try {
            // Writes only when the stored time is 0, so the first recorded time is kept and any
            // later call with a nonzero value does nothing.
            if (userPreferences.lastTimeUpdate == 0L) {
                val type = UserPreferencesType.TimeUpdate(System.currentTimeMillis())
                wiFiRepository.userPreferencesRepository.setPreferences(type)
            }
        } catch (ex: Exception) {
            // errors are ignored
        }
    }

    // Method for switching the relay in fog lights
    fun switchRelay(currentManualMode: Boolean, panelTypeCar: PanelTypeCar) = viewModelScope.launch {
        // Only PanelFogs acts; every other panel type leaves both the preferences and the relays
        // untouched.
        when (panelTypeCar) {
            PanelTypeCar.PanelFogs -> {
                // If setPreferences throws, no command is sent; if the command fails after that,
                // the stored mode stays toggled.
                try {
                    // Toggle manual mode
                    val type = UserPreferencesType.ManualMode(!currentManualMode)
                    // Set the new value
                    wiFiRepository.userPreferencesRepository.setPreferences(type)
                    // Short pause before sending the command
                    delay(10L)
                    // Example: with currentManualMode false, ManualMode(true) is stored and
                    // RelayBothControl is sent with "1"; with true, ManualMode(false) is stored
                    // and "0" is sent.
                    val commandValueOn = 1
                    val commandValueOff = 0
                    // Switch both relays: on when manual mode gets enabled, off otherwise
                    wiFiRepository.sendFogLampCommand(
                        FogLampAction(
                            FogLampCommandType.RelayBothControl,
                            if (!currentManualMode) listOf(commandValueOn.toString()) else listOf(
                                commandValueOff.toString()
                            )
                        )
                    )
                } catch (ex: Exception) {
                    // errors are ignored
                }
            }
            else -> {
            }
        }
    }

    override fun onCleared() {
        logE(this, "onCleared()")
        super.onCleared()
    }
}
