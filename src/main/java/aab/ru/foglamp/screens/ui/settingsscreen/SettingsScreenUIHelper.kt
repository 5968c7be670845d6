package aab.ru.foglamp.screens.ui.settingsscreen

import aab.ru.foglamp.models.FogLampOptionItemType
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.viewmodels.SettingsScreenViewModel
import kotlinx.coroutines.delay

/**
 * Takes the SSID from the first item of data and the password from the last; an empty list throws,
 * and a single item fills both.
 */
suspend fun resetWiFiSettings(
    settingsScreenViewModel: SettingsScreenViewModel,
    data: List<String>,
    onItemClick: (Any) -> Unit
) {
    val repository = settingsScreenViewModel.userPreferencesRepository

    // Write new data to storage
    repository.setPreferences(
        UserPreferencesType.WiFi(
            SSID = data.first(),
            password = data.last(),
            updated = false
        ),
    )

    // Short pause before reporting the reset
    delay(10)

    onItemClick(FogLampOptionItemType.ItemWiFiSettingsApplyReset)
}
