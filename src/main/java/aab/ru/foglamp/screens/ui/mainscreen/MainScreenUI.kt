/*
 * Renders the app's main screen from a Hilt view model. It collects the view model's preferences,
 * fog lamp, Ecarx, Wi-Fi and key flows as lifecycle-aware state, then picks one of three screens
 * from the preferences' isEmptyWiFi() result. Until preferences arrive a loader is shown. When it
 * returns true, a full-screen card pushes the settings wizard onto the navigation stack. Otherwise
 * StartPage gets the current values and a click handler that switches the relay through the view
 * model. Two key-press flags are pulsed for 750 ms per emission by coroutines running while the
 * screen is started.
 */
package aab.ru.foglamp.screens.ui.mainscreen

import aab.ru.foglamp.R
import aab.ru.foglamp.models.FogWiFiInfo
import aab.ru.foglamp.models.PanelTypeCar
import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.models.ecarx.Ecarx
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.receivers.EcarxKeyInfo
import aab.ru.foglamp.screens.SettingsScreenWizard
import aab.ru.foglamp.screens.ui.LoadContent
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.utils.LocalAppTheme
import aab.ru.foglamp.viewmodels.MainScreenViewModel
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.github.terrakok.modo.stack.StackNavContainer
import com.github.terrakok.modo.stack.forward
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Главное меню приложения
@Composable
fun MainScreenUI(stackNavigation: StackNavContainer) {
    // The view model comes from the current ViewModelStoreOwner, so it and its flows outlive
    // recompositions of this function.
    val mainScreenViewModel: MainScreenViewModel = hiltViewModel()

    val theme = LocalAppTheme.current

    // The null initial value is what selects the loader branch below until the first preferences
    // value is emitted.
    val preferences: State<UserPreferences?> =
        mainScreenViewModel.userPreferences.collectAsStateWithLifecycle(initialValue = null)

    val flowFogLamp: State<FogLamp> = mainScreenViewModel.stateFogLamp.collectAsStateWithLifecycle()

    // This remembered copy is overwritten on every recomposition, so it always equals the
    // collected value; the click lambda below reads it at click time instead of capturing an old
    // FogLamp.
    val fogLamp = remember { mutableStateOf(flowFogLamp.value) }
    fogLamp.value = flowFogLamp.value

    val flowEcarx: State<Ecarx> = mainScreenViewModel.stateEcarx.collectAsStateWithLifecycle()

    val ecarx = remember { mutableStateOf(flowEcarx.value) }
    ecarx.value = flowEcarx.value

    val flowStateFogWiFiInfo: State<FogWiFiInfo> = mainScreenViewModel.stateFogWiFiInfo.collectAsStateWithLifecycle()

    // Keyed by the flow value, so a new holder is created whenever the collected Wi-Fi info
    // changes and the shown value never lags behind it.
    val stateFogWiFiInfo = remember(key1 = flowStateFogWiFiInfo.value) {
        mutableStateOf(flowStateFogWiFiInfo.value)
    }

    val flowStateEcarxKeyInfo: State<EcarxKeyInfo?> = mainScreenViewModel.stateEcarxKeyInfo.collectAsStateWithLifecycle()

    // Same keyed pattern as above; a null key info is passed to StartPage as a default EcarxKeyInfo().
    val stateEcarxKeyInfo = remember(key1 = flowStateEcarxKeyInfo.value) {
        mutableStateOf(flowStateEcarxKeyInfo.value)
    }

    // This state only seeds the initial flag; later updates reach the flag through the collector
    // in the LaunchedEffect below.
    val flowFogLampStateDown = mainScreenViewModel.stateFogLampDown.collectAsStateWithLifecycle()

    // Анимация нажатия клавиши
    val fogLampDown = remember { mutableStateOf(flowFogLampStateDown.value.first) }

    val flowFogLampStateUp = mainScreenViewModel.stateFogLampUp.collectAsStateWithLifecycle()

    // Анимация нажатия клавиши
    val fogLampUp = remember { mutableStateOf(flowFogLampStateUp.value.first) }

    val lifecycle = LocalLifecycleOwner.current

    // Keyed on Unit, so it starts once while this composable stays in composition.
    // repeatOnLifecycle starts both collectors each time the lifecycle reaches STARTED and cancels
    // them on STOPPED, so the animations do not run in the background.
    LaunchedEffect(Unit) {
        lifecycle.repeatOnLifecycle(state = Lifecycle.State.STARTED) {
            launch {
                // Each emission pulses the flag: index 0 sets it to the emitted first component
                // and waits 750 ms, then index 1 clears it and waits again, so one press takes 1.5
                // s. Collection is sequential, so emissions during a pulse are handled after it,
                // and as a StateFlow only the latest of them is seen.
                mainScreenViewModel.stateFogLampDown.collect { statusFlow ->
                    (0..1).forEach { index ->
                        fogLampDown.value = if (index == 0) statusFlow.first else false
                        delay(750)
                    }
                }
            }
            launch {
                // The key-up flag gets the same pulse in its own coroutine, so the down and up
                // animations run independently of each other.
                mainScreenViewModel.stateFogLampUp.collect { statusFlow ->
                    (0..1).forEach { index ->
                        fogLampUp.value = if (index == 0) statusFlow.first else false
                        delay(750)
                    }
                }
            }
        }
    }

    // Null while preferences are not loaded yet; otherwise it is the loaded preferences'
    // isEmptyWiFi() result, which chooses the branch.
    val isEmptyWiFi = preferences.value?.isEmptyWiFi()

    when (isEmptyWiFi) {
        // Заглушка загрузчика
        null -> {
            LoadContent(theme, stringResource(R.string.init))
        }
        // Предупреждение о начальной настройке приложения
        true -> {
            // Записываем время последней записи настроек в память
            mainScreenViewModel.setLastTimeUpdate(preferences.value!!)
            // The non-null assertion on preferences just above holds because this branch is
            // reached only when preferences.value is non-null. The lambda is remembered per
            // navigation container, so recompositions reuse it; each click pushes a new
            // SettingsScreenWizard onto the stack.
            val masterInit = remember(key1 = stackNavigation) {
                {
                    stackNavigation.forward(SettingsScreenWizard())
                }
            }
            // Предупреждение, если нет настроек
            MasterInit(theme, masterInit)
        }
        // Основная страница приложения
        false -> {
            // Remembered per view model. Only PanelTypeCar.PanelFogs actions reach switchRelay,
            // and any other value is ignored. It passes fogLamp.value.stateRelayBoth read at click
            // time, so the relay switch uses the latest lamp state.
            val action: (Any) -> Unit = remember(key1 = mainScreenViewModel) {
                { action ->
                    when (action) {
                        is PanelTypeCar.PanelFogs -> {
                            mainScreenViewModel.switchRelay(
                                fogLamp.value.stateRelayBoth,
                                action
                            )
                        }
                    }
                }
            }
            // Основное окно приложения
            StartPage(
                userPreferences = preferences.value,
                themeApp = theme,
                fogLamp = fogLamp.value,
                ecarx = ecarx.value,
                ecarxKeyInfo = stateEcarxKeyInfo.value ?: EcarxKeyInfo(),
                fogWiFiInfo = stateFogWiFiInfo.value,
                listDownUp = listOf(fogLampDown.value, fogLampUp.value),
                onButtonClick = action
            )
        }
    }
}

// Предупреждение о начальной настройке
@Composable
private fun MasterInit(themeApp: IUITheme, onClick: () -> Unit) {
    // The same shape clips the card before clickable is applied, so the ripple stays inside the
    // rounded 12 dp corners.
    val shape = RoundedCornerShape(12.dp)

    val colors = CardDefaults.cardColors(
        containerColor = themeApp.dialogButtonSelector,
        contentColor = themeApp.windowBackgroundWhiteBlueHeader
    )

    val borderStroke = BorderStroke(width = 1.dp, color = themeApp.actionBarDefault)
    // This interaction source and the custom bounded ripple replace the default click indication,
    // tinted with the theme's dialogButton color.
    val interactionSource = remember { MutableInteractionSource() }

    val ripple = remember {
        ripple(
            bounded = true,
            color = themeApp.dialogButton
        )
    }
    // The whole card, inset by 24 dp from the screen edges, is a single click target that calls
    // onClick.
    Card(
        modifier = Modifier.padding(24.dp).fillMaxSize().clip(shape = shape).clickable(
            interactionSource = interactionSource,
            indication = ripple,
            onClick = { onClick() }
        ),
        colors = colors,
        border = borderStroke
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    Modifier.fillMaxWidth().wrapContentHeight(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 4 dp padding is applied inside the 96 dp size, leaving an 88 dp drawn
                    // icon.
                    Icon(
                        painter = painterResource(id = R.drawable.rule_settings_24),
                        contentDescription = stringResource(R.string.contentDescriptionLogo),
                        modifier = Modifier.size(96.dp).padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                        tint = themeApp.actionBarDefaultIcon
                    )
                }
                Box(
                    Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // displaySmall sets the base style, while the explicit color and bold weight
                    // override it; the ellipsis only shows if the centered title cannot fit.
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = stringResource(R.string.init_start),
                        color = themeApp.windowBackgroundWhiteBlueHeader,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.displaySmall
                    )
                }
            }
        }
    }
}
