package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.screens.ui.themes.IUITheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

// Slider thumb that shows a popup label above itself while it is being dragged.
@Composable
private fun ThumbSlider(
    themeApp : IUITheme,
    heightTrack : Dp = 32.dp,
    isDragging : Boolean,
    popupText : String) {

    val rad = 4.dp
    val s = RoundedCornerShape(rad)
    // Filled in after layout by onGloballyPositioned, so it reads (0, 0) until the thumb has been
    // placed once.
    val l = remember { mutableStateOf(Offset(0f,0f)) }

    // With the default 32.dp track the thumb is 16.dp wide (tH) and 48.dp tall (tW).
    val tH = heightTrack / 2f
    val tW = tH + heightTrack

    // The same style sizes both the popup text and its vertical lift, so the lift follows the font
    // size.
    val fl = MaterialTheme.typography.headlineLarge

    Box(
        modifier = Modifier
            .background(themeApp.chats_actionBackground,s)
            .width(tH)
            .height(tW)
            .onGloballyPositioned { layoutCoordinate ->
                l.value = layoutCoordinate.positionInParent()
            },
        contentAlignment = Alignment.Center
    ) {

        // The dismiss handler does nothing, so the popup disappears only when isDragging turns
        // false.
        if (isDragging) {
            // Lift the popup above the thumb by its height plus one line of text
            Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(
                    l.value.x.toInt(),
                    l.value.y.toInt() - ((tW.value + fl.fontSize.value) * 1.05).toInt()
                ),
                onDismissRequest = {}
            ) {
                Text(
                    text = popupText,
                    color = themeApp.windowBackgroundWhiteBlueHeader,
                    overflow = TextOverflow.Ellipsis,
                    style = fl
                )
            }
        }
    }
}
