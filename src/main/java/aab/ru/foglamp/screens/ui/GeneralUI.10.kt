package aab.ru.foglamp.screens.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import aab.ru.foglamp.screens.ui.themes.IUITheme

@Composable
fun DrawDashLine(
    colorLine: Color,
    strokeWidth: Float = 2f
) {
    // 20px dash, 10px gap
    val pathEffect = PathEffect.dashPathEffect(floatArrayOf(20f, 10f), 0f)
    // The canvas has no height of its own, so the line sits at y = 0, 12dp down a 24dp slot.
    Canvas(modifier = Modifier
        .fillMaxWidth()
        .padding(top = 12.dp, bottom = 12.dp)) {
        // The dash pattern repeats every 30px from phase 0, so each run starts with a dash; 300px
        // of width gives 10 dashes.
        drawLine(
            color = colorLine,
            start = Offset(0f, 0f),
            end = Offset(size.width - 0f, 0f),
            strokeWidth = strokeWidth,
            pathEffect = pathEffect)
    }
}

@Composable
fun ExtendedFloatingActionButton(
    themeApp: IUITheme,
    text: String,
    isEnable: Boolean = true,
    onClick: () -> Unit
){
    // Padding comes before sizeIn, so the 56dp minimum height applies to the button itself, making
    // the slot at least 72dp tall.
    Button(onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp,
                top = 8.dp,
                end = 8.dp,
                bottom = 8.dp)
            .sizeIn(minWidth = 80.dp,
                minHeight = 56.dp),
        enabled = isEnable,
        shape = FloatingActionButtonDefaults.extendedFabShape,
        colors = ButtonColors (
            containerColor = themeApp.chats_actionBackground,
            contentColor = themeApp.chats_actionIcon,
            disabledContainerColor = themeApp.checkboxSquareDisabled,
            disabledContentColor = themeApp.actionBarDefaultSubtitle,
        )
    ) {
        Text(text = text,
            style = MaterialTheme.typography.titleLarge.copy (
                fontWeight = FontWeight.Bold,
            ),
            textAlign = TextAlign.Center
        )
    }
}
