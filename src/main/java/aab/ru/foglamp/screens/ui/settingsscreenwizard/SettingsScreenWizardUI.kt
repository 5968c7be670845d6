/*
 * Runs a setup wizard screen that shows the lamp's details and sends it a new Wi-Fi network.
 * SettingsScreenWizardUI collects the phone's Wi-Fi status and the lamp's state from the view
 * model and passes them to Content, which renders either a Wi-Fi search prompt or the lamp panel
 * with a network form. Submitting the form stores a string list in wifiInfo, which restarts an
 * effect that resends SetSSID until compareWiFi passes, then saves the credentials and sends
 * RESET. The RESET result sets isBack, and the next composition pops the navigation stack and
 * returns early.
 */
package aab.ru.foglamp.screens.ui.settingsscreenwizard

import aab.ru.foglamp.R
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.models.fog.FogLampCommandType
import aab.ru.foglamp.screens.ui.Loading
import aab.ru.foglamp.screens.ui.FormEditorWiFi
import aab.ru.foglamp.screens.ui.SearchWiFi
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import aab.ru.foglamp.utils.openSettingsAndroidWiFi
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.viewmodels.SettingsScreenViewModel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.github.terrakok.modo.stack.back
import com.github.terrakok.modo.stack.LocalStackNavigation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun SettingsScreenWizardUI(themeApp: IUITheme) {
    val settingsScreenViewModel = hiltViewModel<SettingsScreenViewModel>()
    // Starts as null until the preferences flow emits; the effect below treats null as not ready
    // and sends no RESET.
    val userPreferences by settingsScreenViewModel.userPreferences.collectAsStateWithLifecycle(null)
    val statusWiFiCollectAsState by settingsScreenViewModel.statusWiFi.collectAsStateWithLifecycle()
    val stateFogLampCollectAsState by settingsScreenViewModel.stateFogLamp.collectAsStateWithLifecycle()

    // Keyed on the collected pair, so each new status builds a fresh state; nothing in this file
    // writes stateWiFi otherwise.
    val stateWiFi = remember(statusWiFiCollectAsState) {
        mutableStateOf(statusWiFiCollectAsState)
    }
    // Keyed on these five fields only, so a change to any other FogLamp field, such as init,
    // leaves fogLamp.value holding the earlier object until one of these five changes.
    val fogLamp = remember(
        stateFogLampCollectAsState.mac,
        stateFogLampCollectAsState.serialNumber,
        stateFogLampCollectAsState.version,
        stateFogLampCollectAsState.ssid,
        stateFogLampCollectAsState.password
    ) {
        mutableStateOf(stateFogLampCollectAsState)
    }

    // An empty list means nothing has been submitted, and the effect returns at once.
    val wifiInfo = remember {
        mutableStateOf(emptyList<String>())
    }

    // Set only by the RESET result callback; it also stops the send loop on its next check.
    val isBack = remember {
        mutableStateOf(false)
    }

    // Only ever set to true in this file, so the Loading indicator stays once a submission starts.
    val isSaving = remember {
        mutableStateOf(false)
    }

    // Checked before the effect and Content, so once isBack is true the screen composes nothing
    // else and navigates back during composition.
    if (isBack.value) {
        logE("!!!isBack")
        LocalStackNavigation.current.back()
        return
    }
    // A new submission or a new lamp state cancels the running loop and starts a fresh one, so
    // each pass compares against the latest lamp values.
    LaunchedEffect(wifiInfo.value, fogLamp.value) {
        if (wifiInfo.value.isEmpty()) return@LaunchedEffect

        isSaving.value = true

        // Keep sending the chosen network until the lamp reports it, then save it and reset the lamp
        while (isActive && !isBack.value) {
            val check = fogLamp.value.compareWiFi(wifiInfo.value)

            if (check) {
                // Saves the ssid and password as reported by the lamp, not the typed list.
                settingsScreenViewModel.userPreferencesRepository.setPreferences(
                    UserPreferencesType.WiFi(
                        ssid = fogLamp.value.ssid,
                        password = fogLamp.value.password
                    )
                )
                // userPreferences is the latest collected value. RESET is sent only when it is
                // non-null and already holds WiFi settings; a null value sends nothing.
                if (userPreferences?.isEmptyWiFi() == false) {
                    settingsScreenViewModel.sendCommand(
                        fogLampCommandType = FogLampCommandType.RESET,
                        params = emptyList<String>(),
                        onResult = {
                            isBack.value = true
                        }
                    )
                    // RESET goes once; its result takes the screen back.
                    break
                }

                // Until the saved network reaches userPreferences, this branch repeats about every
                // 10 ms, saving again, or until the effect restarts.
                delay(10)
            } else {
                // Sends a copy of the submitted list; the callback only logs the outcome.
                settingsScreenViewModel.sendCommand(
                    fogLampCommandType = FogLampCommandType.SetSSID,
                    params = wifiInfo.value.toList(),
                    true
                ) {
                    logE(this, "!!!Send $it")
                }
                // Waits 1.5 s between resends; a new lamp state restarts the effect, so it is
                // checked without waiting out this delay.
                delay(1500L)
            }
        }
    }

    logE("!!!Result Content")
    Content(
        themeApp,
        wifiStatusState = stateWiFi.value,
        fogLamp = fogLamp.value,
        isSaving = isSaving.value,
        onButtonClick = { data ->
            if (data is MutableList<*>) {
                // Accepts only a MutableList whose every element is a String: a list of two
                // strings keeps size 2 and is stored, while a list holding a null filters to 1
                // against 2 and is dropped. Any other value is ignored.
                val strings = data.filterIsInstance<String>()
                if (strings.size == data.size) {
                    // mutableStateOf compares by equality by default, so submitting the same
                    // contents again does not change the state or restart the effect.
                    wifiInfo.value = strings.toList()
                }
            }
        }
    )
}

/**
 * Stateless: it picks one of two layouts from its arguments and reports form submissions through
 * onButtonClick.
 */
@Composable
private fun Content(
    themeApp: IUITheme = ThemeDefault(),
    wifiStatusState: Pair<String, Int> = Pair("", -1),
    fogLamp: FogLamp = FogLamp(),
    isSaving: Boolean = false,
    onButtonClick: (Any?) -> Unit = {}
) {
    // linkedMapOf keeps insertion order, so take(3) below reliably gives mac, serial number and
    // version, while ssid and password go to the form.
    val fogLampValues = linkedMapOf(
        R.string.settings_mac to fogLamp.mac,
        R.string.settings_serialnumber to fogLamp.serialNumber,
        R.string.settings_version to fogLamp.version,
        R.string.settings_ssid to fogLamp.ssid,
        R.string.settings_password to fogLamp.password
    )
    val textWiFi = wifiStatusState.first
    val typeWiFi = wifiStatusState.second
    val context = LocalContext.current



    logE("!!State $typeWiFi :: $fogLamp")
    // The lamp panel appears only when the lamp is initialised and the Wi-Fi status code is 1; any
    // other code, including the default -1, shows the search prompt.
    if (fogLamp.init && typeWiFi == 1) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp)
                .verticalScroll(rememberScrollState())
                .height(IntrinsicSize.Max)
                .imePadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max)
                    .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Dashes are 20 px drawn and 10 px gap, starting at phase 0.
                val pathEffect = PathEffect.dashPathEffect(floatArrayOf(20f, 10f), phase = 0f)

                // Only the first three values (mac, serial number, version) are shown here
                fogLampValues.toList().take(3).forEach { (id, value) ->
                    val (title, text) = stringResource(id) to value
                    // weight(1f) splits the row evenly among the three cells, and fillMaxHeight
                    // with the row's IntrinsicSize.Max makes them equally tall.
                    Column(
                        modifier = Modifier
                            .drawBehind {
                                drawRoundRect(
                                    themeApp.divider,
                                    style = Stroke(2f, pathEffect = pathEffect)
                                )
                            }
                            .weight(1f)
                            .fillMaxHeight()
                            .background(themeApp.dialogBackground)
                        ,

                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        // Index 0 is the title and index 1 the value: the even index gets the
                        // header colour at normal weight, the odd one is bold.
                        listOf(
                            title,
                            text
                        ).forEachIndexed { i, v ->
                            Text(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(4.dp),
                                text = v,
                                color = if (i % 2 == 0) themeApp.windowBackgroundWhiteBlueHeader else themeApp.actionBarDefaultTitle,
                                fontWeight = if (i % 2 == 0) null else FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall.copy(fontSize = 16.sp)
                            )
                        }

                    }
                }
            }

            // Shown from the first submission on, since isSaving is not cleared here.
            if (isSaving) {
                Loading(
                    themeApp = themeApp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max)
                        .padding(horizontal = 8.dp, vertical = 16.dp),
                    text = stringResource(R.string.settingscreen_send_command_running)
                )
            }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Prefilled with the lamp's current ssid and password; its button hands the
                // entered data to onButtonClick, which the caller validates.
                FormEditorWiFi(
                    theme = themeApp,
                    ssid = fogLamp.ssid,
                    password = fogLamp.password,
                    onButtonClick
                )
            }
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // remember(context) keeps one lambda across recompositions while the context stays the
            // same.
            val onOpenWiFi = remember(context) {
                {
                    openSettingsAndroidWiFi(context)
                }
            }

            // textWiFi is shown as the status; the button opens the system Wi-Fi settings.
            SearchWiFi(
                themeApp = themeApp,
                status = textWiFi,
                onButtonManualWiFiConnectClick = onOpenWiFi
            )

        }
    }
}
