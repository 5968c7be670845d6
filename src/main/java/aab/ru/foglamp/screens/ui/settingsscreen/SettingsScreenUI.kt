/*
 * Builds a Compose settings screen that shows user preferences and lamp state taken from a Hilt
 * view model as a tab header plus a list of options. Every option click goes through one handler
 * in SettingsScreenUI, which does one of three things: sends a lamp command, saves a preference,
 * or opens a dialog. To open a dialog it stores the dialog's strings in dataToDialog and the item
 * id in expandedItem, and RunAction reads both. Content merges the static option list with live
 * values and draws the two parts, with CreateHeader for tabs and CreateData for rows. Each dialog
 * branch writes dataToDialog before expandedItem, so the dialog already has its data when it
 * opens.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

import aab.ru.foglamp.R
import aab.ru.foglamp.models.FogLampOptionItem
import aab.ru.foglamp.models.FogLampOptionItemType
import aab.ru.foglamp.models.FogLampOptionItemType.*
import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.models.fog.FogLampCommandType
import aab.ru.foglamp.screens.ui.LoadContent
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.restartApp
import aab.ru.foglamp.utils.requestIgnoreBatteryOptimizations
import aab.ru.foglamp.utils.toLong
import aab.ru.foglamp.viewmodels.SettingsScreenViewModel

import android.content.Context
import android.content.res.Configuration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.RippleDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlin.math.abs

import kotlinx.coroutines.launch

@Composable
@Suppress("SameParameterValue")
fun SettingsScreenUI(themeApp: IUITheme = ThemeDefault()) {
    val context = LocalContext.current
    val viewModel: SettingsScreenViewModel = hiltViewModel()
    // The initial value is null, so Content shows the loading screen until the first preferences
    // arrive.
    val userPreferences by viewModel.userPreferences.collectAsStateWithLifecycle(null)
    viewModel.statusWiFi.collectAsStateWithLifecycle()
    val dataLamp by viewModel.stateFogLamp.collectAsStateWithLifecycle()
    // Local copy of the lamp state, reset on every new emission
    val dataLampMut = remember(dataLamp) { mutableStateOf(dataLamp) }
    val coroutineScope = rememberCoroutineScope()
    var showWaitingSplash by remember { mutableStateOf(false) }
    // Both expandedItem and dataToDialog use rememberSaveable, so an open dialog and its data
    // survive a configuration change such as rotation. A null expandedItem means no dialog is
    // shown.
    val expandedItem = rememberSaveable { mutableStateOf<FogLampOptionItemType?>(null) }
    val dataToDialog = rememberSaveable { mutableStateOf<List<String>>(emptyList())}
    val userPreferencesData = userPreferences
    val lamp = dataLampMut.value
    val optionItems = FogLampOptionItem.getListFogLampOptionItem(context)
    // The keys include userPreferences, so the lambda is rebuilt on each preference emission.
    // Toggle branches then read the current flag rather than a stale one captured earlier.
    val onItemClick: (Any?) -> Unit = remember(dataLampMut, context, dataToDialog, expandedItem, viewModel, userPreferences) { {
        onItemClickData ->
        // Преобразуем Any? к FogLampOptionItem
        (onItemClickData as? FogLampOptionItem)?.let { item ->
            val dataLampOptionItemTypeWithData = listOf(FogLampOptionItemType.ItemWiFiDelayReconnect,
                FogLampOptionItemType.ItemWiFiCountReconnect, FogLampOptionItemType.ItemDelayOffRelay)
            when (item.id) {
                FogLampOptionItemType.ItemWiFiSettings -> {
                    // With no WiFi data, dataIsReady is called with null and its result is
                    // ignored, so this branch never opens the dialog.
                    if (dataLampMut.value.emptyWiFi) {
                        null.dataIsReady(context)
                    } else {
                        // Передаём данные и отображаем диалог
                        dataToDialog.value = listOf(dataLampMut.value.ssid, dataLampMut.value.password)
                        expandedItem.value = item.id
                    }
                }
                in dataLampOptionItemTypeWithData -> { // If item in list about put data
                    if (item.value.dataIsReady(context)) { // Trying to put data to dialog
                        dataToDialog.value = listOf(item.name, item.value as? String ?: "")
                        expandedItem.value = item.id
                    }
                }
                FogLampOptionItemType.ItemDelayOffRelay -> {
                    if (dataLampMut.value.delayOffRelay.toIntOrNull().dataIsReady(context)) { // Trying to put data to dialog
                        dataToDialog.value = listOf(item.name, item.value as? String ?: "")
                        expandedItem.value = item.id
                    }
                }
                // Any of the six speed/angle items opens one shared dialog that edits all three
                // speed/angle pairs together.
                FogLampOptionItemType.ItemSpeedLessThan1, FogLampOptionItemType.ItemAngleMoreThan1,
                FogLampOptionItemType.ItemSpeedLessThan2, FogLampOptionItemType.ItemAngleMoreThan2,
                FogLampOptionItemType.ItemSpeedLessThan3, FogLampOptionItemType.ItemAngleMoreThan3 -> {
                    val updateData = mutableListOf<String>()
                    // The values are flattened in the order speed1, angle1, speed2, angle2,
                    // speed3, angle3, and the labels are later matched to them by this same index.
                    listOf(FogLamp.SpeedAngleIndex.SpeedAngle1,
                        FogLamp.SpeedAngleIndex.SpeedAngle2, FogLamp.SpeedAngleIndex.SpeedAngle3)
                        .map { index ->
                            listOf(
                                dataLampMut.value.getSpeedLessThan(index),
                                dataLampMut.value.getAngleMoreThan(index)
                            )
                        }.flatten()
                        .run {
                            // Check that all values have been received
                            if ((if (count { it == null } == 0) "" else null).dataIsReady(context)) {
                                // Collecting data for dialog
                                FogLampOptionItem.getListSpeedLessThanAngleMoreThan(context)
                                    .forEachIndexed { index, s ->
                                        updateData.add(s)
                                        // Labels and values are interleaved. For values [30, 5,
                                        // 60, 10, 90, 15] the dialog gets [L0, "30", L1, "5", …,
                                        // L5, "15"]. A label beyond the sixth value is paired with
                                        // "".
                                        updateData.add(getOrNull(index)?.toString() ?: "")
                                    }
                                dataToDialog.value = updateData
                                //Open dialog
                                expandedItem.value = item.id
                            }
                        }
                }
                // If toLong yields 0 or 1, abs(x - 1) flips it: 1 is sent as 0 and 0 as 1. The
                // switch therefore sends the opposite of the lamp's current state.
                FogLampOptionItemType.ItemReverse -> { // Click on switch item -> change status light
                    val command = dataLampMut.value.reverse
                    if (command.dataIsReady(context)) { // Check DataLamp is ready
                        command?.let { bf ->
                            viewModel.sendCommand(FogLampCommandType.SetReverse,
                                listOf(abs(bf.toLong() - 1)), true) {
                                    resultSend -> logE(resultSend, "!!!Send $resultSend")
                            }
                        }
                    }
                }
                // Applies the same flip to the day/night flag. Nothing is sent while dataIsReady
                // rejects a null flag.
                FogLampOptionItemType.ItemOnOffDayNight -> { // Click on switch item -> change status light
                    val command = dataLampMut.value.night
                    if (command.dataIsReady(context)) { // Check DataLamp is ready
                        command?.let { bf ->
                            viewModel.sendCommand(FogLampCommandType.SetNight,
                                listOf(abs(bf.toLong() - 1)), true) {
                                    resultSend -> logE(resultSend, "!!!Send $resultSend")
                            }
                        }
                    }
                }
                // Needs no data, so only expandedItem is set, and RunAction shows the matching
                // confirmation.
                FogLampOptionItemType.ItemSetFogLampSettingDefault -> {
                    expandedItem.value = item.id
                }
                FogLampOptionItemType.ItemBatteryOptimizations -> {
                    requestIgnoreBatteryOptimizations(context, true)
                }
                FogLampOptionItemType.ItemGearPadding -> {
                    // A value that is not a Float ends the handler without saving anything.
                    val padding = item.value as? Float ?: return@let
                    viewModel.saveUserPreferences(UserPreferencesType.AKPPRightPadding(padding))
                }
                FogLampOptionItemType.ItemGearPosition -> {
                    // The dialog gets the item name and the current gear index. Content filled
                    // that index from akppPosition.
                    dataToDialog.value = listOf(item.name, item.index.toString())
                    expandedItem.value = item.id
                }
                FogLampOptionItemType.ItemMenuItemRightPadding -> {
                    // Ask UserPreferences what the status current switch
                    val checked = item.value as? Boolean ?: return@let
                    // A fresh UserPreferences() supplies the default padding. Checked saves the
                    // default, and unchecked saves four times it; a default of d gives 4d.
                    val realPadding = UserPreferences().menuItemRightPadding
                    viewModel.saveUserPreferences(
                        UserPreferencesType.MenuItemRightPadding(
                            if (checked) realPadding else realPadding * 4
                        )
                    )
                }
                FogLampOptionItemType.ItemMenuClearCacheApp -> {
                    // LastTimeRefresh is saved only when clearing the external files directory
                    // reports success.
                    if (UserPreferences.clearExternalFilesDir(context))
                        viewModel.saveUserPreferences(UserPreferencesType.LastTimeRefresh)
                }
                FogLampOptionItemType.ItemRunMasterWizard -> {
                    expandedItem.value = item.id
                }
                FogLampOptionItemType.ItemAutoControlFogLamp -> {
                    // Ask UserPreferences what the status current switch
                    viewModel.saveUserPreferences(
                        UserPreferencesType.AutoControlFogLamp(
                            userPreferences?.autoControlFogLamp?.not() ?: return@let
                        )
                    )
                }
                FogLampOptionItemType.ItemEngineeringMenu -> {
                    expandedItem.value = item.id
                }
                FogLampOptionItemType.ItemSteeringWheelButtonClick -> {
                    // Like the gear item, it passes the name and the index Content took from
                    // steeringWheelButtonClick.
                    dataToDialog.value = listOf(item.name, item.index.toString())
                    expandedItem.value = item.id
                }
                FogLampOptionItemType.ItemLicenseAgreement -> {
                    // The agreement flag is passed as a number string. Missing preferences count
                    // as false.
                    dataToDialog.value = listOf((userPreferences?.agreeLicense ?: false).toLong().toString())
                    expandedItem.value = item.id
                }
                FogLampOptionItemType.ItemSetSerialNumber -> {
                    // The dialog gets the name and the current serial number, or "" if the value
                    // is not a String.
                    dataToDialog.value = listOf(item.name, item.value as? String ?: "")
                    expandedItem.value = item.id
                }
                FogLampOptionItemType.ItemSetDateManufacture -> {
                    // Only the current date string is passed; no name is included.
                    dataToDialog.value = listOf(item.value as? String ?: "")
                    expandedItem.value = item.id
                }
                FogLampOptionItemType.ItemResetWiFi -> {
                    // Send CMD for reset old SSID Name to default
                    viewModel.sendCommand(FogLampCommandType.SetSSIDDefault, emptyList<String>(), true) {
                            status ->
                        logE(status, "!!!Send $status")
                        // Send CMD for reset WiFi
                        viewModel.sendCommand(FogLampCommandType.RESET, emptyList<String>(), true) { }
                    }
                }
                FogLampOptionItemType.ItemSetMAC -> {
                    // The MAC set and reset commands carry no arguments and only log their result.
                    viewModel.sendCommand(FogLampCommandType.SetMAC, emptyList<String>(), true) {
                            status -> logE(status, "!!!Send $status")
                    }
                }
                FogLampOptionItemType.ItemResetMAC -> {
                    viewModel.sendCommand(FogLampCommandType.ResetMAC, emptyList<String>(), true) {
                            status -> logE(status, "!!!Send $status")
                    }
                }
                FogLampOptionItemType.ItemAdminCarDriving -> {
                    viewModel.saveUserPreferences(
                        UserPreferencesType.ControlAdminCarDriving(
                            userPreferences?.adminControlEcarxCarDriving?.not() ?: return@let
                        )
                    )
                }
                else -> {}
            }
        }
    } }
    // The screen is drawn before the wizard check, so a restart happens after one frame of content
    // has been composed.
    Content(context, themeApp, userPreferencesData, lamp, optionItems, onItemClick)
    // Restart the app to run the setup wizard when no WiFi is configured
    if (userPreferencesData?.isEmptyWiFi() == true && expandedItem.value == FogLampOptionItemType.ItemRunMasterWizard) {
        // Returning here skips RunAction, so no wizard dialog is composed while the app restarts.
        restartApp(context)
        return
    }
    // RunAction closes or switches dialogs through this callback. Any value that is not a
    // FogLampOptionItemType becomes null, which closes the dialog.
    RunAction(expandedItem.value, context, coroutineScope, themeApp, viewModel, dataToDialog.value) { expandedItem.value = it as? FogLampOptionItemType }
}

/**
 * Merges the static option list with current lamp and preference values and lays out the tab
 * header above the rows of the selected tab.
 */
@Composable
private fun Content(context: Context, themeApp: IUITheme = ThemeDefault(),
                    userPreferences: UserPreferences? = UserPreferences(),
                    fogLamp: FogLamp = FogLamp(),
                    list: List<FogLampOptionItem> = emptyList(),
                    onItemClick: (Any?) -> Unit = { }
) {
    logE("!!!Content $userPreferences")
    // Null preferences mean the first emission has not arrived yet, so a loading screen replaces
    // the menu.
    if (userPreferences == null)
        return LoadContent(themeApp, stringResource(R.string.init))

    // The selected tab starts at RootItemFogLamp and is saveable, so it survives recreation.
    val headerMenuSelectedItem = rememberSaveable { mutableStateOf(RootItemFogLamp) }
    // Список пунктов для хеддера
    val headerMenuData = list.filter { it.idParent == RootNull }
        .mapIndexed { index, d -> d.copy(position = index) }

    // Обновляем лист со значениямии для каждого пункта
    // createMap of values every option item
    val mapValueItems = listOf( // value every item option
        ItemWiFiSettings to fogLamp.ssid.ifEmpty { null },
        ItemWiFiDelayReconnect to fogLamp.delayReconnect.ifEmpty { null },
        ItemWiFiCountReconnect to fogLamp.countReconnect.ifEmpty { null },
        ItemDelayOffRelay to fogLamp.delayOffRelay.ifEmpty { null },
        ItemSpeedLessThan1 to fogLamp.getSpeedLessThan(FogLamp.SpeedAngleIndex.SpeedAngle1),
        ItemAngleMoreThan1 to fogLamp.getAngleMoreThan(FogLamp.SpeedAngleIndex.SpeedAngle1),
        ItemSpeedLessThan2 to fogLamp.getSpeedLessThan(FogLamp.SpeedAngleIndex.SpeedAngle2),
        ItemAngleMoreThan2 to fogLamp.getAngleMoreThan(FogLamp.SpeedAngleIndex.SpeedAngle2),
        ItemSpeedLessThan3 to fogLamp.getSpeedLessThan(FogLamp.SpeedAngleIndex.SpeedAngle3),
        ItemAngleMoreThan3 to fogLamp.getAngleMoreThan(FogLamp.SpeedAngleIndex.SpeedAngle3),
        ItemReverse to fogLamp.reverse,
        ItemOnOffDayNight to fogLamp.night,
        ItemSetFogLampSettingDefault to "",
        ItemBatteryOptimizations to "",
        ItemGearPadding to userPreferences.akppRightPadding,
        ItemGearPosition to with(FogLampOptionItem.getListAKPPPosition(context)) {
            // Bounds check: an akppPosition outside the position list shows "" instead of
            // throwing.
            if (userPreferences.akppPosition in 0 until size) this[userPreferences.akppPosition] else ""
        },
        ItemMenuItemRightPadding to
                (userPreferences.menuItemRightPadding > UserPreferences().menuItemRightPadding),
        ItemMenuClearCacheApp to UserPreferences.calcSizeExternalFilesDir(context),
        ItemAutoControlFogLamp to userPreferences.autoControlFogLamp,
        ItemSteeringWheelButtonClick to FogLampOptionItem.getValueFromMapSteeringWheelButtonClick(
            context,
            userPreferences.steeringWheelButtonClick
        ),
        ItemSetSerialNumber to fogLamp.serialNumber.ifEmpty { null },
        ItemSetDateManufacture to fogLamp.date.ifEmpty { null },
        ItemSetMAC to fogLamp.macMemory.ifEmpty { null },
        ItemAdminCarDriving to userPreferences.adminControlEcarxCarDriving
    ).toMap()

    // Positions are renumbered from 0 within the selected tab, so they are unique row keys for
    // CreateData. Only ItemGearPadding is made non-clickable.
    val selectedTabItems = list.filter { it.idParent == headerMenuSelectedItem.value }
        .mapIndexed { index, fogLampOptionItem -> fogLampOptionItem.copy(position = index) }
        .map { fogLampOptionItem ->
            val itemClicked = listOf(ItemGearPadding).contains(fogLampOptionItem.id).not()
            // index carries the selected entry for the gear and steering-wheel items, which the
            // click handler forwards to their dialogs. Every other item gets -1.
            val parametrInt = when (fogLampOptionItem.id) {
                ItemGearPosition -> userPreferences.akppPosition
                ItemSteeringWheelButtonClick -> { userPreferences.steeringWheelButtonClick }
                else -> -1
            }
            fogLampOptionItem.copy(clickable = itemClicked, index = parametrInt) // parametrInt uses to get additional information about items.
        }.map { fogLampOptionItem ->
            // Updating real status current data per item
            fogLampOptionItem.copy(value = mapValueItems[fogLampOptionItem.id])
        }

    // The Column scrolls vertically and stacks the header above the data list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, // Content anchor - content set to top of screen
        horizontalAlignment = Alignment.Start, // Content anchor - to left
    ) {
        // A header click replaces the selected tab. An id that is not a FogLampOptionItemType is
        // ignored.
        CreateHeader(themeApp, Modifier.fillMaxWidth(), headerMenuData, headerMenuSelectedItem.value) {
            onItemClickID -> headerMenuSelectedItem.value = onItemClickID as? FogLampOptionItemType ?: return@CreateHeader
        }
        CreateData(themeApp, userPreferences, Modifier.fillMaxWidth().weight(1f), selectedTabItems, onItemClick)
    }
}

/**
 * Draws the horizontally scrolling tab row and keeps the selected tab in view.
 */
@Composable
private fun CreateHeader(themeApp: IUITheme, modifier: Modifier,
                         listHeader: List<FogLampOptionItem>,
                         selectedIdHeader: FogLampOptionItemType,
                         onItemClick: (Any?) -> Unit) {
    val paddingScroll = 12.dp
    // The ripple colour comes from the theme's dialog button selector, with the default alpha.
    val rippleConfig = RippleConfiguration(themeApp.dialogButtonSelector, RippleDefaults.RippleAlpha)
    val listState = rememberLazyListState()
    // Scroll to the selected header item
    LaunchedEffect(selectedIdHeader) {
        launch {
            val index = listHeader.indexOfFirst { it.id == selectedIdHeader }
            if (index >= 0) listState.animateScrollToItem(index)
        }
    }
    LazyRow(
        modifier = modifier,
        state = listState,
        contentPadding = PaddingValues(paddingScroll),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Row keys are item ids, so each top-level id must appear only once in listHeader.
        items(count = listHeader.size,
            key = { listHeader[it].id }) {
            // item.position is used as an index into listHeader. This works only because Content
            // renumbered header positions from 0 in list order.
            fun handleItemSelected(index: Int) {
                onItemClick(listHeader[index].id)
            }
            // HeaderItemContent returns an item-content lambda, which is called with the
            // LazyItemScope and the row index.
            HeaderItemContent(
                items = listHeader,
                selectedIdHeader = selectedIdHeader,
                themeApp = themeApp,
                rippleConfiguration = rippleConfig,
                listHeader = listHeader,
                padding = paddingScroll,
                onItemClick = { item -> handleItemSelected(item.position) }
            )(this, it)
        }
    }
}

/**
 * Lays out the selected tab's options as a lazy list, passing each row its padding, screen size
 * and orientation.
 */
@Composable
private fun CreateData(themeApp: IUITheme,
                userPreferences: UserPreferences? = UserPreferences(),
                modifier: Modifier,
                listData: List<FogLampOptionItem>,
                onItemClick: (Any?) -> Unit) {
    val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    // Set padding for item option in menu page
    val paddingItem = userPreferences?.menuItemRightPadding ?: 16
    val currentWindowsInfo = LocalWindowInfo.current.containerSize
    // The window container size is given in pixels. It is converted to dp with the current
    // density, and the rows receive the plain numeric dp values.
    val (screenHeight, screenWidth) = with(LocalDensity.current) { Pair(currentWindowsInfo.height.toDp(), currentWindowsInfo.width.toDp()) }

    val shape = RoundedCornerShape(0.dp)
    val listState = rememberLazyListState()
    LazyColumn(
        modifier = modifier,
        state = listState
    ) {
        // Keys come from position, which Content renumbered per tab, so they stay unique within
        // the list.
        items(count = listData.size,
            key = { listData[it].position }) {
            CreateDataItemContent(
                items = listData,
                themeApp = themeApp,
                shape = shape,
                onItemClick = onItemClick,
                menuItemRightPadding = paddingItem,
                screenWidth = screenWidth.value,
                screenHeight = screenHeight.value,
                isPortrait = isPortrait
            )(this, it)
        }
    }
}
