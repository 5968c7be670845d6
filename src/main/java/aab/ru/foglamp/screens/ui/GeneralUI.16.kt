package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.R
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

val DigitalFontFamily = FontFamily(
    Font(R.font.digitalreg, FontWeight.Normal)
)

val DigitalFont7Family = FontFamily(
    Font(R.font.digitalfont, FontWeight.Normal)
)

// Слайдер со всплывающей подсказкой, видимой во время перемещения
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Slider(
    themeApp: IUITheme = ThemeDefault(),
    modifier: Modifier,
    value: Float,
    popupText: String,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit
) {
    // Remembered without a key: a later change of value does not reset it. The slider itself draws
    // the value parameter, so the thumb moves only when the caller passes the new value back.
    val state = remember {
        mutableFloatStateOf(value)
    }

    // True while dragging and false after onValueChangeFinished; thumb and track size the popup by
    // it.
    val widePopup = remember {
        mutableStateOf(false)
    }

    // Shared by thumb and track so both keep the same top offset.
    val paddingTopThumb = 32.dp

    // Keyed on the stored value, so onValueChange runs after each change and also once on first
    // composition with the initial value.
    LaunchedEffect(state.floatValue) {
        launch {
            onValueChange.invoke(state.floatValue)
        }
    }

    Slider(
        colors = SliderDefaults.colors().copy(
            thumbColor = themeApp.dialogLineProgress,
            activeTrackColor = themeApp.dialogLineProgress,
            activeTickColor = Color.Transparent,
            inactiveTrackColor = themeApp.dialogLineProgressBackground,
            inactiveTickColor = Color.Transparent
        ),
        modifier = modifier,
        value = value,
        onValueChange = { newValue ->
            state.floatValue = newValue
            widePopup.value = true
        },
        onValueChangeFinished = { widePopup.value = false },
        valueRange = valueRange,
        thumb = {
            ThumbSlider(themeApp, paddingTopThumb, widePopup.value, popupText)
        },
        track = { sliderState ->
            TrackSlider(themeApp, sliderState, paddingTopThumb, widePopup.value, popupText)
        }
    )
}
