/*
 * Builds the file manager activity's Compose UI. It reads an options string from the launching
 * Intent, falling back to FileManagerOptions.getInstance() when that extra is absent. It picks a
 * theme from the user preferences exposed by ActionViewModel and hosts a Modo stack whose root is
 * FileManagerScreen. The theme is provided through LocalAppTheme, and from there it sets the
 * status bar color, the Scaffold background and the TopBar styling. The top bar gets fixed
 * navigation info from createItemNavigation, and the lambda passed to it finishes the activity.
 */
package aab.ru.foglamp.activities.ui

import aab.ru.foglamp.R
import aab.ru.foglamp.activities.FileManagerActivity
import aab.ru.foglamp.models.ScreenInfoNavigation
import aab.ru.foglamp.models.filemanager.FileManagerOptions
import aab.ru.foglamp.screens.FileManagerScreen
import aab.ru.foglamp.screens.ui.TopBar
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import aab.ru.foglamp.ui.theme.FogLampTheme
import aab.ru.foglamp.utils.KeepScreenOn
import aab.ru.foglamp.utils.LocalAppTheme
import aab.ru.foglamp.utils.activityViewModel
import aab.ru.foglamp.utils.getCurrentScreen
import aab.ru.foglamp.utils.setStatusBarColor
import aab.ru.foglamp.viewmodels.ActionViewModel

import android.app.Activity

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.github.terrakok.modo.Modo
import com.github.terrakok.modo.stack.DefaultStackScreen
import com.github.terrakok.modo.stack.StackNavContainer
import com.github.terrakok.modo.stack.StackNavModel

@Composable
fun FileManagerActivityContent(activity: Activity) {
    KeepScreenOn(activity)


    // Получаем параметры из Intent
    val filemanagerOptionsVariant =
        activity.intent.getStringExtra(FileManagerActivity.FILE_MANAGER_OPTIONS)
            ?: FileManagerOptions.getInstance()

    val actionViewModel = activityViewModel<ActionViewModel>()

    //Загрузка тем
    val preferences = actionViewModel.userPreferences.collectAsStateWithLifecycle(initialValue = null).value

    // Используем remember для сохранения состояния темы
    val currentTheme = remember(preferences?.appTheme) {
        // The state is recreated whenever preferences?.appTheme changes. The preferences flow
        // starts at null, so the first composition shows ThemeDefault. Once the flow emits
        // preferences carrying an appTheme, the key changes and a new state holds that theme.
        mutableStateOf(
            preferences?.appTheme ?: ThemeDefault()
        )
    }

    // The factory lambda builds the initial root: a stack holding a single FileManagerScreen,
    // configured with the options string read above.
    val rootScreen = Modo.rememberRootScreen(activity) {
        DefaultStackScreen(StackNavModel(FileManagerScreen(fileManagerOptions = filemanagerOptionsVariant)))
    }
    // The cast holds only because the factory above builds a DefaultStackScreen. If the factory
    // returned another screen type, this line would throw ClassCastException.
    val rootStack = rootScreen.screen as DefaultStackScreen
    CompositionLocalProvider(
        LocalAppTheme provides currentTheme.value
    ) {
        // Reads back the value just provided, so theme here is currentTheme.value.
        val theme = LocalAppTheme.current

        // 3. Используем DisposableEffect для изменения цвета статус-бара
        DisposableEffect(theme) {
            // Keyed on theme, so the status bar is recolored each time the theme changes. The
            // effect passes the gray window background color and the theme's dark flag.
            activity.setStatusBarColor(
                color = theme.windowBackgroundGray.toArgb(),
                useDarkColor = theme.isDarkTheme)
            // Nothing is restored on dispose, so the status bar keeps the last color applied here.
            onDispose {

            }
        }




        // Поведение для топбара
        val scrollBehavior =
            TopAppBarDefaults.pinnedScrollBehavior(rememberTopAppBarState())
        // The drawer starts closed. The drawer state and this coroutine scope are handed to TopBar
        // together.
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        FogLampTheme {
            // The nested scroll connection feeds content scroll events to the pinned top bar
            // behavior.
            Scaffold(
                modifier = Modifier
                    .nestedScroll(scrollBehavior.nestedScrollConnection),
                topBar = {
                    TopBar(
                        themeApp = theme,
                        screenInfoNavigation = createItemNavigation(rootStack),
                        stackNavigation = rootStack,
                        scope = scope,
                        drawerState = drawerState
                    ) {
                        activity.finish()
                    }
                },
                containerColor = theme.windowBackgroundWhite
            ) { innerPadding ->
                Column(
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize()
                ) {
                    // Контент экрана
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    ) {
                        // The Box's weight(1f) gives the stack's current screen all of the
                        // Column's remaining height below the top bar padding.
                        rootStack.Content(Modifier.fillMaxSize())
                    }
                }
            }
        }
    }

}

/**
 * Returns fixed top bar info: file manager title and back arrow, with isRoot set to false.
 */
private fun createItemNavigation(stackNavigation: StackNavContainer): ScreenInfoNavigation {
    getCurrentScreen(stackNavigation)
    return ScreenInfoNavigation(
        isRoot = false,
        title =  R.string.filemanager,
        iconID = Icons.AutoMirrored.Default.ArrowBack,
        contentDescriptionID =  R.string.contentDescriptionBack
    )
}
