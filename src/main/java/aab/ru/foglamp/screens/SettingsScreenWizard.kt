/*
 * Defines the wizard form of the settings screen as a parcelable Modo screen. Its Content takes
 * the current app theme from LocalAppTheme and passes it to SettingsScreenWizardUI, which does all
 * the drawing.
 */
package aab.ru.foglamp.screens

import aab.ru.foglamp.screens.ui.settingsscreenwizard.SettingsScreenWizardUI
import aab.ru.foglamp.screens.ui.themes.IUITheme

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.github.terrakok.modo.Screen
import com.github.terrakok.modo.ScreenKey
import com.github.terrakok.modo.generateScreenKey

import kotlinx.parcelize.Parcelize

@Parcelize
class SettingsScreenWizard(override val screenKey: ScreenKey = generateScreenKey()) : Screen {

    @Composable
    override fun Content(modifier: Modifier) {
        val themeApp: IUITheme = aab.ru.foglamp.utils.LocalAppTheme.current
        SettingsScreenWizardUI(themeApp = themeApp)
    }

}
