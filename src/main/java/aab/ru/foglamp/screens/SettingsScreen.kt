/*
 * Defines a settings screen for the Modo navigation library. Its Content reads the app theme from
 * a composition local and hands all drawing to SettingsScreenUI. The class is parcelized so the
 * screen and its key can be saved and restored with the navigation stack. Two private composables
 * describe a name/value table: DrawUI logs its input and builds a 55/45 column-width list, and
 * InitUI draws a scrollable column of rows from a FogItem list using such a width list.
 */
package aab.ru.foglamp.screens

import aab.ru.foglamp.models.FogItem
import aab.ru.foglamp.screens.ui.DrawDashLine
import aab.ru.foglamp.screens.ui.settingsscreen.SettingsScreenUI
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.utils.logE

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.github.terrakok.modo.Screen
import com.github.terrakok.modo.ScreenKey
import com.github.terrakok.modo.generateScreenKey

import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code from the constructor property, so screenKey is the only
 * state carried. The default gives each new instance a fresh key.
 */
@Parcelize
class SettingsScreen(override val screenKey: ScreenKey = generateScreenKey()) : Screen {

    @Composable
    override fun Content(modifier: Modifier) {
        // Reads the value from the nearest LocalAppTheme provider, so this content recomposes when
        // that provided theme changes.
        val themeApp: IUITheme = aab.ru.foglamp.utils.LocalAppTheme.current
        SettingsScreenUI(themeApp = themeApp)
    }

    @Composable
    private fun DrawUI(modeWork:Int, themeApp: IUITheme, listFog:List<FogItem>) {

        this.logE("modework = $modeWork :: listFog = $listFog")

        // Weights are relative: 0.55 and 0.45 give the name column 55% and the value column 45% of
        // the row width.
        val widthLeftBlock = .55f
        val widthRightBlock = .45f

        val percentHeaders = listOf(
            widthLeftBlock,
            widthRightBlock,
        )
    }

    @Composable
    private fun InitUI(themeApp: IUITheme, percentHeaders:List<Float>, listData:List<FogItem>) {

        // Padding comes after verticalScroll, so it sits inside the scrolled content and moves
        // with it instead of staying fixed at the viewport edges.
        val modifier = Modifier
            .fillMaxSize()
            .verticalScroll(state = rememberScrollState())
            .padding(
                start = 8.dp,
                top = 16.dp,
                end = 8.dp,
                bottom = 16.dp,
            )

        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Items whose visible flag is false produce neither a row nor a divider.
            listData.forEachIndexed { index: Int, modelSettings: FogItem ->

                if (modelSettings.visible) {

                    Row (
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(themeApp.dialogBackground),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This inner index shadows the item index. It is 0 for the name and 1 for
                        // the value, and it picks the matching percentHeaders entry, so that list
                        // needs at least two elements or the lookup throws.
                        listOf<String>(
                            modelSettings.name,
                            modelSettings.value,
                        ).forEachIndexed { index, value: String ->

                            val modifierForText = Modifier.weight(percentHeaders[index]).padding(4.dp)

                            // even columns hold the name, odd ones the value
                            val fontWeight: FontWeight? = if (index%2==0) null else FontWeight.Bold
                            val textAlign = if (index%2==0) TextAlign.Start else TextAlign.Center

                            // Ellipsis overflow cuts long text instead of letting it push past its
                            // weighted share, so the column split holds.
                            Text(
                                text = value,
                                modifier = modifierForText,
                                color = if (index%2==0) themeApp.windowBackgroundWhiteBlueHeader else themeApp.actionBarDefaultTitle,
                                fontWeight = fontWeight,
                                textAlign = textAlign,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp),
                            )
                        }
                    }
                    // A divider follows every visible row, including the last one.
                    DrawDashLine(themeApp.divider)
                }
            }
        }
    }
}
