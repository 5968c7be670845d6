/*
 * Builds the main activity's Compose UI: it keeps the screen on, gets two Hilt view models, picks
 * the app theme from stored user preferences and creates a Modo navigation stack that starts at
 * RootScreen. The content is a navigation drawer around a Scaffold. createItemNavigation sets up
 * the Scaffold's top bar from the screen currently on top of the stack, and the body shows the
 * stack's screen plus a GPS prompt while location is off. Drawer menu items restart or stop the
 * service, push screens, open system settings or start a screenshot flow. In that flow, a picker's
 * result is written into shared pending-request state, and a LaunchedEffect saves the screenshot
 * using the graphics layer given to the drawer, then clears the request. A license dialog stays on
 * top until the loaded preferences report that the license was accepted.
 */
package aab.ru.foglamp.activities.ui

import aab.ru.foglamp.R
import aab.ru.foglamp.models.FogLampOptionItemType
import aab.ru.foglamp.models.MenuActionType
import aab.ru.foglamp.models.ScreenInfoNavigation
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.models.fog.FogLampCommandType
import aab.ru.foglamp.models.filemanager.FileManagerOptions
import aab.ru.foglamp.models.filemanager.getInstance
import aab.ru.foglamp.screens.RootScreen
import aab.ru.foglamp.screens.SettingsScreen
import aab.ru.foglamp.screens.UpdateFirmwareScreen
import aab.ru.foglamp.screens.UpdateScreen
import aab.ru.foglamp.screens.ui.ExtendedFloatingActionButton
import aab.ru.foglamp.screens.ui.MenuNavigationDrawerUI
import aab.ru.foglamp.screens.ui.TopBar
import aab.ru.foglamp.screens.ui.settingsscreen.RunAction
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import aab.ru.foglamp.services.manualRestartService
import aab.ru.foglamp.services.manualStopService
import aab.ru.foglamp.services.showToast
import aab.ru.foglamp.ui.theme.FogLampTheme
import aab.ru.foglamp.utils.LocalAppTheme
import aab.ru.foglamp.utils.getCurrentScreen
import aab.ru.foglamp.utils.clnSettingsScreen
import aab.ru.foglamp.utils.clnSettingsScreenWizard
import aab.ru.foglamp.utils.clnTempScreen
import aab.ru.foglamp.utils.clnFileManagerScreen
import aab.ru.foglamp.utils.clnUpdateScreen
import aab.ru.foglamp.utils.clnUpdateFirmwareScreen
import aab.ru.foglamp.utils.KeepScreenOn
import aab.ru.foglamp.utils.setStatusBarColor
import aab.ru.foglamp.utils.saveScreenshot
import aab.ru.foglamp.utils.takeScreenshot
import aab.ru.foglamp.utils.takeFileManager
import aab.ru.foglamp.utils.openFileManager
import aab.ru.foglamp.utils.saveDocument
import aab.ru.foglamp.utils.openGPSSettings
import aab.ru.foglamp.utils.openSettingsAndroid
import aab.ru.foglamp.utils.openSettingsAndroidWiFi
import aab.ru.foglamp.utils.openSettingsEngineering
import aab.ru.foglamp.viewmodels.ActionViewModel
import aab.ru.foglamp.viewmodels.SettingsScreenViewModel

import android.app.Activity
import android.os.Build

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.compose.ui.graphics.toArgb

import com.github.terrakok.modo.Modo
import com.github.terrakok.modo.stack.DefaultStackScreen
import com.github.terrakok.modo.stack.StackNavContainer
import com.github.terrakok.modo.stack.StackNavModel
import com.github.terrakok.modo.stack.forward

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Must be called with an Activity that is also a ViewModelStoreOwner through LocalContext,
 * otherwise the first view model lookup throws.
 */
@Composable
fun MainActivityContent(activity: Activity) {
    val context = LocalContext.current
    KeepScreenOn(activity = activity)

    // This view model is scoped to the context itself and not to the composition-local owner used
    // for the settings view model below.
    val actionViewModel: ActionViewModel = hiltViewModel(context as? ViewModelStoreOwner
        ?: error("Context is not a ViewModelStoreOwner"))

    val settingsScreenViewModel: SettingsScreenViewModel = hiltViewModel(
        LocalViewModelStoreOwner.current ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    )

    // The initial value is null until the preferences flow emits; until then the theme falls back
    // to ThemeDefault and the license dialog stays hidden.
    val stateAppTheme = actionViewModel.userPreferences.collectAsStateWithLifecycle(null)
    val theme = stateAppTheme.value?.appTheme
    // Keyed on the loaded theme, so a changed preference replaces the state object instead of
    // writing into the old one.
    val appTheme = remember(theme) {
        mutableStateOf(stateAppTheme.value?.appTheme ?: ThemeDefault())
    }

    // The factory runs only when no root screen is remembered for this activity, so the stack
    // starts with RootScreen on first launch.
    val rootScreen = Modo.rememberRootScreen(activity) {
        DefaultStackScreen(
            StackNavModel(
                RootScreen()
            )
        )
    }
    // The factory above builds a DefaultStackScreen; it serves as the container for forward() and
    // for the current-screen lookups below.
    val stackNavigation = (rootScreen.screen as DefaultStackScreen)

    // Everything inside reads the theme from LocalAppTheme; the appTheme declared just below
    // shadows the outer state holder with the provided value.
    CompositionLocalProvider(LocalAppTheme provides appTheme.value) {

        // Starts as true, so the GPS prompt is not shown before the first real value arrives.
        val gps by actionViewModel.flowGPS.collectAsStateWithLifecycle(true)

        val appTheme = LocalAppTheme.current
        // set color status bar
        DisposableEffect(appTheme) {
            // Keyed on the theme, so this runs again when the loaded or a new theme replaces it.
            activity.setStatusBarColor(appTheme.windowBackgroundGray.toArgb(), appTheme.isDarkTheme)
            // Nothing to undo; the status bar keeps the last color set.
            onDispose { }
        }

        val topAppBarState = rememberTopAppBarState()
        // The pinned behavior is wired into the Scaffold through nestedScroll further down.
        val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior(topAppBarState)
        // Drawer gestures are turned off further down, so the drawer opens and closes only from
        // code, such as the TopBar, which receives this state and scope.
        val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)

        // graphics layer and scope used to capture screenshots
        val layer = rememberGraphicsLayer()
        // Shared by the drawer close calls, the screenshot picker launch and saveScreenshot.
        val coroutineScope = rememberCoroutineScope()

        // pending screenshot request: (save now, target)
        val screen = remember { mutableStateOf(Pair(false, null as Any?)) }
        // On Android 10 and newer the document picker reports whether it may save and the chosen
        // target; storing the pair triggers the LaunchedEffect below.
        val takeScreenshotLauncher = context.takeScreenshot(onResult = { allowed, filepath ->
            screen.value = Pair(allowed, filepath)
        })
        // Used only up to Android 9. The chosen path is saved as the last path and the screenshot
        // taken only for a non-empty path; a cancelled picker keeps the stored path.
        val takeGetDirLauncher = context.takeFileManager(onResult = { path, uri ->
            if (!path.isNullOrEmpty()) settingsScreenViewModel.saveUserPreferences(
                userPreferencesType = UserPreferencesType.LastPaths(lastPathSaveScreenshot = path)
            )

            screen.value = Pair(path.isNullOrEmpty().not(), path)
        })

        // save the screenshot once a target was chosen
        LaunchedEffect(screen.value) {
            // When the request is set, the screenshot is saved and the pair is reset to (false,
            // null). That reset restarts this effect once more, and the false branch then does
            // nothing, so each request saves exactly once. For example, (true, target) leads to a
            // save, then (false, null), then a no-op.
            launch {
                if (screen.value.first) {
                    context.saveScreenshot(coroutineScope, layer, screen.value.second)
                    screen.value = Pair(false, null)
                }
            }
        }

        FogLampTheme {
            // Empty when the stack reports no screen; the drawer receives this name to know the
            // current screen.
            val currentScreen = getCurrentScreen(stackNavigation) ?: ""

            // Any parameter that is not a MenuActionType is ignored. Every handled action except
            // the two screenshot items falls through to the drawer close at the end.
            val onItemClick: (Any?) -> Unit = lambda@{ param ->

                val item = param as? MenuActionType ?: return@lambda

                when (item) {
                    MenuActionType.MenuServiceRestart  -> manualRestartService(context)
                    MenuActionType.MenuServiceStop     -> manualStopService(context)
                    // Sends RESET with no arguments, and the callback result is discarded.
                    MenuActionType.MenuFogLampRestart  -> settingsScreenViewModel.sendCommand(FogLampCommandType.RESET, emptyList<String>(), true) { _ -> }

                    // Pushes the update screen only when neither update screen is already on top,
                    // so the update screens are never stacked on each other.
                    MenuActionType.MenuApkUpdate       -> if (getCurrentScreen(stackNavigation) !in listOf(clnUpdateScreen, clnUpdateFirmwareScreen)) stackNavigation.forward(UpdateScreen())
                    MenuActionType.MenuFirmwareUpdate  -> if (getCurrentScreen(stackNavigation) !in listOf(clnUpdateScreen, clnUpdateFirmwareScreen)) stackNavigation.forward(UpdateFirmwareScreen())

                    // Skips the push when settings is already showing, so tapping again does not
                    // add a duplicate entry.
                    MenuActionType.MenuSettings        -> if (getCurrentScreen(stackNavigation) != clnSettingsScreen) stackNavigation.forward(SettingsScreen())
                    MenuActionType.MenuSettingsAndroid -> openSettingsAndroid(context)
                    MenuActionType.MenuSettingsAndroidWiFi -> openSettingsAndroidWiFi(context)
                    MenuActionType.MenuSettingsEngineering -> openSettingsEngineering(context)

                    // Both screenshot items share this flow; only MenuScreenShot closes the drawer
                    // first, while MenuScreenShotCurrent leaves it as it is.
                    MenuActionType.MenuScreenShot, MenuActionType.MenuScreenShotCurrent  -> {
                        coroutineScope.launch {

                            // Closing suspends until the drawer is shut, and the extra 100 ms
                            // passes before the picker opens.
                            if (item == MenuActionType.MenuScreenShot) {
                                drawerState.close()
                                delay(100)
                            }

                            try {
                                // VERSION_CODES.P is API 28, so Android 9 and earlier take the
                                // in-app file manager branch.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                    // Android 9 and lower: the app's own file manager
                                    val lastPath = stateAppTheme.value?.lastPathSaveScreenshot ?: ""
                                    // Starts browsing at the last saved screenshot folder, or at
                                    // an empty initial directory when none is stored.
                                    val intent = openFileManager(context, FileManagerOptions(initDir = lastPath).getInstance())
                                    takeGetDirLauncher.launch(intent)
                                } else {
                                    // newer versions: document intent
                                    val intentFileManager = saveDocument()
                                    takeScreenshotLauncher.launch(intentFileManager)
                                }
                            } catch (e: Exception) {
                                // report the failure to the user
                                showToast(context, e.localizedMessage ?: "")
                            }
                        }

                        // Returns early so the common drawer close below does not run for
                        // screenshots.
                        return@lambda
                    }
                    else -> {}
                }
                // Runs for every non-screenshot item, including ones matched by the empty else
                // branch.
                coroutineScope.launch {
                    drawerState.close()
                }
            }

            // The same graphics layer used by saveScreenshot is passed in here, and
            // gesturesEnabled is false, so swiping does not move the drawer.
            MenuNavigationDrawerUI(
                themeApp = appTheme,
                graphicsLayer = layer,
                drawerState = drawerState,
                gesturesEnabled = false,
                currentScreenName = currentScreen,
                onMenuItemClick = onItemClick
            ) {
                // The top bar is rebuilt on recomposition, so its title and icon follow the screen
                // on top of the stack.
                Scaffold(
                    modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
                    topBar = {
                        TopBar(
                            themeApp = appTheme,
                            screenInfoNavigation = createItemNavigation(stackNavigation),
                            stackNavigation = stackNavigation,
                            scope = coroutineScope,
                            drawerState = drawerState
                        )
                    },
                    containerColor = appTheme.windowBackgroundWhite

                ) { innerPadding ->

                    // [content layout]-[GPS request]
                    Column (
                        modifier = Modifier
                            .padding(innerPadding)
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // screens content
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The Box has weight 1f, so the stack content takes all the height the
                            // GPS prompt does not use.
                            rootScreen.Content(
                                modifier = Modifier.fillMaxSize()
                            )
                        }

                        // location request
                        if (gps == false) {
                            // Against the content's weight of 1f, this column's 0.33f gives it
                            // 0.33/1.33 ≈ 25% of the body. For example, an 800 px body gives about
                            // 200 px for the prompt and 600 px for the screens.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(appTheme.dialogTextRed)
                                    .padding(2.dp)
                                    .weight(0.33f),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Weight 1f lets the message fill the column space that the button
                                // below does not take.
                                Text(
                                    text = stringResource(R.string.request_turn_gps),
                                    modifier = Modifier.weight(1f),
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.bodyLarge.copy(
                                        color = appTheme.dialogTextBlack,
                                    )
                                )

                                // Opens the system location settings from the activity; the banner
                                // goes away once the GPS flow emits true.
                                ExtendedFloatingActionButton(
                                    themeApp = appTheme,
                                    text = stringResource(R.string.turn_gps),
                                    onClick = { openGPSSettings(activity) },
                                )
                            }
                        }
                    }
                }

            }

            // show dialog license agreement
            if (stateAppTheme.value != null && stateAppTheme.value?.agreeLicense != true) {
                // Reached only after preferences have loaded and agreeLicense is not true, so a
                // null flag also counts as not accepted. The dialog gets its own view model lookup
                // and coroutine scope.
                val licenseTheme = LocalAppTheme.current
                val settingsViewModel: SettingsScreenViewModel = hiltViewModel()
                val coroutineScope = rememberCoroutineScope()

                // The item type tells RunAction to show the license agreement; no menu arguments
                // are needed, and its click result is ignored.
                val item = FogLampOptionItemType.ItemLicenseAgreement
                val args: List<String> = emptyList()

                RunAction(item, context, coroutineScope, licenseTheme, settingsViewModel, menuParams = args, onItemClick = { _ ->
                    // nothing
                })
            }
        }
    }
}


/**
 * Maps the name of the screen on top of the stack to the top bar's title, icon and content
 * description. Each named inner screen gets false with a back arrow, and only the fallback gets
 * true with the menu icon.
 */
private fun createItemNavigation(stackNavigation: StackNavContainer): ScreenInfoNavigation {

    return when (getCurrentScreen(stackNavigation)) {
        // The settings wizard and the settings screen are separate names with different titles but
        // the same back arrow.
        clnSettingsScreenWizard -> {
            ScreenInfoNavigation(false, R.string.settings_wizard,
                Icons.AutoMirrored.Filled.ArrowBack, R.string.contentDescriptionBack
            )
        }
        clnSettingsScreen -> {
            ScreenInfoNavigation(false, R.string.settings,
                Icons.AutoMirrored.Filled.ArrowBack, R.string.contentDescriptionBack
            )
        }
        // The app update and firmware update screens each get their own title.
        clnUpdateScreen -> {
            ScreenInfoNavigation(false, R.string.updating,
                Icons.AutoMirrored.Filled.ArrowBack, R.string.contentDescriptionBack
            )
        }
        clnUpdateFirmwareScreen -> {
            ScreenInfoNavigation(false, R.string.updating_firmware,
                Icons.AutoMirrored.Filled.ArrowBack, R.string.contentDescriptionBack
            )
        }
        // clnTempScreen is titled with the trademark string.
        clnTempScreen -> {
            ScreenInfoNavigation(false, R.string.trademark,
                Icons.AutoMirrored.Filled.ArrowBack, R.string.contentDescriptionBack
            )
        }
        // This is the same file manager screen used by the Android 9 screenshot path.
        clnFileManagerScreen -> {
            ScreenInfoNavigation(false, R.string.filemanager,
                Icons.AutoMirrored.Filled.ArrowBack, R.string.contentDescriptionBack
            )
        }

        else -> {
            // Any other name, including a null lookup result, gets the app description title with
            // the menu icon.
            ScreenInfoNavigation(true, R.string.app_name_description,
                Icons.Filled.Menu, R.string.contentDescriptionMenu
            )
        }
    }
}
