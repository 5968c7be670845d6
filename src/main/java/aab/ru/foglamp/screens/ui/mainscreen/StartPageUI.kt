/*
 * Lays out the main screen as two panels, a speedometer panel and a fog-lamp panel, whose
 * arrangement depends on the orientation read from LocalConfiguration. In portrait they stack in a
 * Column, with the speedometer on top taking 60% of the height. In landscape they sit side by side
 * in a Row, with the fog panel on the left taking 60% of the width. Both panels get the
 * preferences, theme, fog lamp and car state. Only the fog panel gets the key info and the click
 * callback, and only the speedometer gets the Wi-Fi info and listDownUp.
 */
package aab.ru.foglamp.screens.ui.mainscreen

import aab.ru.foglamp.R
import aab.ru.foglamp.models.FogWiFiInfo
import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.models.ecarx.DayNightValue
import aab.ru.foglamp.models.ecarx.Ecarx
import aab.ru.foglamp.models.ecarx.GearValue
import aab.ru.foglamp.models.ecarx.SteeringWheelAngleValue
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.receivers.EcarxKeyInfo
import aab.ru.foglamp.screens.ui.PanelFogs
import aab.ru.foglamp.screens.ui.PanelSpeedometer
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import android.content.res.Configuration
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * Every parameter has a default, so StartPage() with no arguments builds fresh FogLamp, Ecarx,
 * EcarxKeyInfo and FogWiFiInfo objects and a ThemeDefault. userPreferences then stays null and is
 * passed to both panels as null.
 */
@Composable
fun StartPage (
    userPreferences: UserPreferences? =null,
    themeApp: IUITheme = ThemeDefault(),
    fogLamp: FogLamp = FogLamp(),
    ecarx: Ecarx = Ecarx(),
    ecarxKeyInfo: EcarxKeyInfo = EcarxKeyInfo(),
    fogWiFiInfo: FogWiFiInfo = FogWiFiInfo(),
    listDownUp: List<Boolean> = listOf(false, false),
    onButtonClick: (Any) -> Unit = {}
) {
    //Размеры экрана
    val configuration = LocalConfiguration.current

    //Авто в движении - DRIVING
    val isDriving = if (userPreferences == null) ecarx.carDriving else userPreferences.checkEcarxCarDriving(ecarx.carDriving)
    val (isCarDriving, colorCarDriving) = if (isDriving)
        Pair(1, themeApp.windowBackgroundWhiteBlueHeader)
    else Pair(0, themeApp.actionBarDefaultSubtitle)

    //Ночь/день - NIGHT/DAY
    val (dayNightMode, colorDayNightMode) = when (ecarx.carMode) {
        DayNightValue.DAY ->  Pair(R.drawable.light_mode, themeApp.windowBackgroundWhiteBlueHeader)
        DayNightValue.NIGHT ->  Pair(R.drawable.dark_mode, themeApp.windowBackgroundWhiteBlueHeader)
        DayNightValue.UNKNOWN ->  Pair(R.drawable.dark_light_mode, themeApp.windowBackgroundWhiteBlueHeader)
        DayNightValue.EMPTY ->  Pair(R.drawable.dark_light_mode, themeApp.actionBarDefaultSubtitle)
    }

    // Текущая передача - P, N, R, D
    val gearLetter = mapOf(
        GearValue.PARK to "P",
        GearValue.REVERSE to "R",
        GearValue.NEUTRAL to "N",
        GearValue.DRIVE to "D"
    ).getOrDefault(ecarx.carGear, "")

    // Поворот руля LEFT, EMPTY, RIGHT
    val (steeringWheelAngleValue, steeringWheelAngleIconId, steeringWheelAngleColor) =
        when (ecarx.carAngleValue) {
            SteeringWheelAngleValue.LEFT ->  Triple(ecarx.carAngleDegreeValue , R.drawable.rotate_left, themeApp.windowBackgroundWhiteBlueHeader) //Left
            SteeringWheelAngleValue.RIGHT ->  Triple(ecarx.carAngleDegreeValue , R.drawable.rotate_right, themeApp.windowBackgroundWhiteBlueHeader) //RIGHT
            SteeringWheelAngleValue.EMPTY ->  Triple(ecarx.carAngleDegreeValue , R.drawable.rotate, themeApp.actionBarDefaultSubtitle) //EMPTY
        }

    // Скорость
    val ecarxCarSpeed = "${ecarx.carSpeed} ${stringResource(R.string.speed_unit)}"

    val fogsColors = mapOf(
            true to themeApp.fogOnColor ,
            false to themeApp.actionBarDefaultSubtitle
    )

    // Получение размера текста
    val sizeState = remember { mutableStateOf(IntSize.Zero) }

    // Анимация бегущих огоньков
    val infiniteTransition = rememberInfiniteTransition()
    val angle by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f * isCarDriving,
            animationSpec = infiniteRepeatable(
                    animation = tween(2000, easing = LinearEasing)
            )
    )

    val padding = 48.dp

    // Ориентация экрана (вертикльная(портрет), горизонтальная(ландшафт) )
    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT ) {

        // Portrait branch: the Column fills the screen, and its two children split the height by
        // weight, 0.6 to 0.4. For example, on a 1000 px tall screen that is about 600 px and 400
        // px, less each child's 4 dp padding.
        Column (
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {

            // The speedometer box comes first in the Column, so it sits on top and takes the
            // larger 0.6 share, with its content centred.
            Box(
                    modifier = Modifier
                            .padding(4.dp)
                            .fillMaxWidth()
                            .weight(0.6f),
                    contentAlignment = Alignment.Center
            )
            {
                // Gets fogWiFiInfo and listDownUp, which the fog panel does not receive, along
                // with the shared preferences, theme, lamp and car state.
                PanelSpeedometer(
                    userPreferences = userPreferences,
                    themeApp = themeApp,
                    fogLamp = fogLamp,
                    ecarx = ecarx,
                    fogWiFiInfo = fogWiFiInfo,
                    listDownUp= listDownUp
                )
            }

            // The fog box takes the remaining 0.4 share of the height, with its panel anchored to
            // the top-left corner rather than centred.
            Box(
                    modifier = Modifier
                            .padding(4.dp)
                            .fillMaxWidth()
                            .weight(0.4f),
                    contentAlignment = Alignment.TopStart
            ) {
                // ecarxKeyInfo goes in as info, and onButtonClick is handed on unchanged, so any
                // value the fog panel emits reaches the caller as Any.
                PanelFogs (
                        preferences = userPreferences,
                        theme = themeApp,
                        lamp = fogLamp,
                        ecarx = ecarx,
                    info = ecarxKeyInfo,
                    onButtonClick = onButtonClick
                )
            }
        }
    } else { // ORIENTATION_LANDSCAPE

        // Landscape branch, taken for every orientation other than portrait. The Row fills the
        // screen, and its children split the width by weight in the same 0.6 to 0.4 ratio.
        Row(
                modifier = Modifier
                        .fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
        ) {

            // In landscape the order is reversed: the fog panel comes first and gets the larger
            // 0.6 share of the width. Inside a Row the weight, not fillMaxWidth, decides the final
            // width.
            Box(
                    modifier = Modifier
                            .padding(4.dp)
                            .fillMaxWidth()
                            .weight(0.6f),
                    contentAlignment = Alignment.TopStart
            ) {

                // Receives the same arguments as in the portrait branch, so switching orientation
                // changes only where the panel sits and how large it is.
                PanelFogs (
                    preferences = userPreferences,
                    theme = themeApp,
                    lamp = fogLamp,
                    ecarx = ecarx,
                    info = ecarxKeyInfo,
                    onButtonClick = onButtonClick
                )

            }

            // The speedometer takes the right-hand 0.4 share of the width and stays centred within
            // it, as in portrait.
            Box(
                    modifier = Modifier
                            .padding(4.dp)
                            .fillMaxWidth()
                            .weight(0.4f),
                    contentAlignment = Alignment.Center
            )
            {
                // Receives the same arguments as in the portrait branch, so both layouts show the
                // same data.
                PanelSpeedometer(
                    userPreferences = userPreferences,
                    themeApp = themeApp,
                    fogLamp = fogLamp,
                    ecarx = ecarx,
                    fogWiFiInfo = fogWiFiInfo,
                    listDownUp= listDownUp
                )
            }

        }
    }

}
