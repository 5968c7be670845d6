package aab.ru.foglamp.utils

import aab.ru.foglamp.screens.FileManagerScreen
import aab.ru.foglamp.screens.MainScreen
import aab.ru.foglamp.screens.RootScreen
import aab.ru.foglamp.screens.SettingsScreen
import aab.ru.foglamp.screens.SettingsScreenWizard
import aab.ru.foglamp.screens.TempScreen
import aab.ru.foglamp.screens.UpdateFirmwareScreen
import aab.ru.foglamp.screens.UpdateScreen
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import aab.ru.foglamp.services.FogLampService

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

import com.github.terrakok.modo.stack.StackNavContainer

import java.util.Calendar

/**
 * Локальные значения
 */
val LocalAppTheme: ProvidableCompositionLocal<IUITheme> = compositionLocalOf<IUITheme> { ThemeDefault() }

/**
 * Defaults to null, so a composable outside a provider sees no bound service.
 */
val LocalBoundService: ProvidableCompositionLocal<FogLampService?> = compositionLocalOf<FogLampService?> { null }

val clnMainScreen = MainScreen::class.getClassName()
val clnRootScreen = RootScreen::class.getClassName()
val clnSettingsScreen = SettingsScreen::class.getClassName()
val clnSettingsScreenWizard = SettingsScreenWizard::class.getClassName()
val clnUpdateScreen = UpdateScreen::class.getClassName()
val clnUpdateFirmwareScreen = UpdateFirmwareScreen::class.getClassName()
val clnFileManagerScreen = FileManagerScreen::class.getClassName()
val clnTempScreen = TempScreen::class.getClassName()

fun getCurrentScreen(stackNavigation: StackNavContainer): String? {
    val currentNav = stackNavigation.navigationState
    // An empty stack gives null.
    return currentNav.stack.lastOrNull()?.let { it.getClassName() }
}

fun appCopyright(yearBuild: Int = 2025, companyInfo: String = ""): String {
    var currentYear = Calendar.getInstance().get(Calendar.YEAR)
    // companyInfo is a format string that receives the year text; for example, with yearBuild 2025
    // in 2027 it gets "2025 - 2027", and in 2025 or earlier only the current year.
    return companyInfo.format(if (currentYear > yearBuild) "$yearBuild - $currentYear" else "$currentYear")
}

fun appBuild(buildInfo: String = ""): String {
    // trim drops the leading space when buildInfo is empty, leaving just the version text.
    return "$buildInfo v1.0.1-build-260327201000".trim()
}
