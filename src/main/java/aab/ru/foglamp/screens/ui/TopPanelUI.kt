/*
 * Builds a portrait top panel as one outer row, clipped to rounded bottom corners, holding three
 * coloured child rows whose widths follow their weights. Before layout it turns the Ecarx car
 * mode, driving flag and gear into display values. The middle row stores its measured pixel size
 * in remembered state, and its content converts that size to dp to find the smaller side.
 */
package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.R
import aab.ru.foglamp.models.ecarx.DayNightValue
import aab.ru.foglamp.models.ecarx.Ecarx
import aab.ru.foglamp.models.ecarx.GearValue
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

@Composable
fun TopPanelPortrait(
    theme: IUITheme = ThemeDefault(),
    ecarx: Ecarx = Ecarx(),

    ) {
    val vPadding = 8.dp
    val cBorderWidth = 2.dp
    val cCorners = 16.dp
    // Starts at zero, so the first composition sees a zero size until the middle row reports its
    // layout and the state change recomposes.
    val boxSize = remember { mutableStateOf(IntSize.Zero) }

    // The when covers all four DayNightValue cases: EMPTY gets the subtitle tint and the other
    // three get the blue header tint.
    val dayNightIconAndTint = when (ecarx.carMode) {
        DayNightValue.DAY -> R.drawable.light_mode to theme.windowBackgroundWhiteBlueHeader
        DayNightValue.NIGHT -> R.drawable.dark_mode to theme.windowBackgroundWhiteBlueHeader
        DayNightValue.UNKNOWN -> R.drawable.dark_light_mode to theme.windowBackgroundWhiteBlueHeader
        DayNightValue.EMPTY -> R.drawable.dark_light_mode to theme.actionBarDefaultSubtitle
    }
    // The pair is 1 with the header colour while driving, otherwise 0 with the subtitle colour.
    val accentCarDriving = if (ecarx.carDriving)
        1 to theme.windowBackgroundWhiteBlueHeader
    else
        0 to theme.actionBarDefaultSubtitle
    val speed = ecarx.carSpeed
    // Any gear missing from the map, such as an unknown value, gives an empty string.
    val gearCar = mapOf(
        GearValue.PARK to "P",
        GearValue.REVERSE to "R",
        GearValue.NEUTRAL to "N",
        GearValue.DRIVE to "D",
    ).getOrDefault(ecarx.carGear, "")

    Row(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                shape = RoundedCornerShape(
                    bottomStart = cCorners,
                    bottomEnd = cCorners
                )
                // Clipping with this shape cuts the background to the same rounded bottom corners
                // as the border.
                clip = true
            }
            .background(theme.actionBarDefault)
            .border(
                cBorderWidth,
                theme.actionBarDefault,
                RoundedCornerShape(bottomStart = cCorners, bottomEnd = cCorners)
            )

    ) {
        // Weights total 1.6, so each 0.3 side row gets about 18.75 percent of the width and the
        // middle row gets 62.5 percent.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .background(Color.Red)
                .padding(vPadding)
                .weight(0.3f)
        ) {
        }
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .background(Color.Yellow)
                .padding(vPadding)
                .weight(1f)
                .onGloballyPositioned { coordinates ->
                    // Передаем размер блока в состояние
                    boxSize.value = coordinates.size
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        )
        {
            // With a 400 by 120 pixel block at density 2, the sides are 200dp and 60dp, so this
            // gives 60dp.
            val minDimension = with(LocalDensity.current) {
                minOf(
                    boxSize.value.width.toDp(),
                    boxSize.value.height.toDp()
                )
            }

            // Модификатор квадрата по меньшей стороне блока; результат не используется
            Modifier
                .background(theme.windowBackgroundWhite)
                .requiredSize((minDimension))
                .padding(8.dp * 2.0f)
        }
        // This row matches the left row's 0.3 weight, so the middle block stays centred.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .background(Color.Green)
                .padding(vPadding)
                .weight(0.3f)
        ) {
        }
    }
}
