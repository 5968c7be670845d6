/*
 * Draws a rounded, framed panel whose inner area is split by a divider into a large top row and a
 * short bottom status row. The corner radii come from listCorner, and the colours come from the
 * theme. The bottom row looks up three FogItem values by key in listData and shows them side by
 * side, aligned left, centre and right.
 */
package aab.ru.foglamp.screens

import aab.ru.foglamp.models.FogItem
import aab.ru.foglamp.models.FogItemKey
import aab.ru.foglamp.models.ecarx.Ecarx
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun DisplayPanel(
    theme: IUITheme = ThemeDefault(),
    listCorner:List<Dp> = listOf(16.dp,16.dp,16.dp,16.dp),
    listData:List<FogItem> = listOf(),
    ecarx: Ecarx = Ecarx()
) {
    val density = LocalDensity.current
    // The list is read as topStart, topEnd, bottomStart, with bottomEnd always the last entry. For
    // example, [4,8,12,16] gives 4, 8, 12 and 16, while [10] gives topStart 10, bottomEnd 10 and 0
    // for the other two corners.
    val shape = RoundedCornerShape(
        topStart = if (listCorner.isNotEmpty()) listCorner.first() else 0.dp,
        topEnd = if (listCorner.size > 1) listCorner[1] else 0.dp,
        bottomEnd = if (listCorner.isNotEmpty()) listCorner.last() else 0.dp,
        bottomStart = if (listCorner.size > 2) listCorner[2] else 0.dp
    )
    // The inner panel rounds every corner with the largest outer radius. If all corners are 0.dp,
    // or none is given, it falls back to 16.dp.
    val innerShape = (listCorner.maxOrNull() ?: 0.dp).run {
        RoundedCornerShape(if (this == 0.dp) 16.dp else this)
    }
    // The outer box is clipped to the per-corner shape and filled with actionBarDefault. That
    // colour shows as the frame around the inner column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .background(theme.actionBarDefault),
        contentAlignment = Alignment.Center
    ) {
        Brush.linearGradient(
            colors = listOf(
                theme.dialogButtonSelector.copy(alpha = 0.2f),
                Color.Transparent
            ),
            end = Offset(0f, 192.dp.value)
        )
        // The 8.dp padding is applied before the clip and background. This leaves an 8.dp band of
        // the outer colour all around the inner rounded area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp)
                .clip(innerShape)
                .background(theme.windowBackgroundWhite),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Weights split the height left after the divider between this row (1) and the status
            // row (0.2), roughly 83% and 17%.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {

            }

            HorizontalDivider(
                modifier = Modifier.padding(start = 0.dp, end = 0.dp),
                thickness = 2.dp,
                color = theme.divider
            )

            var heightState by remember { mutableStateOf(0.dp) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(.2f).onGloballyPositioned {
                        // stores the measured row height in dp
                        heightState = with(density) { it.size.height.toDp() }
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The list index picks both the formatting and the alignment for each key. A key
                // missing from listData yields an empty string, so its slot still takes up its
                // share of the width.
                listOf(FogItemKey.MAC, FogItemKey.FreeStatus, FogItemKey.IpDetected).forEachIndexed { index: Int, key: FogItemKey ->

                    var str = listData.firstOrNull { it.fogItemKey == key }?.let { it.value } ?: ""
                    if (index == 1) {
                        // Only the FreeStatus value, at index 1, is reformatted, so "a;b" becomes
                        // "a | b".
                        str = str.replace(";", " | ", true)
                    }

                    // With weight 1f each, the three texts share the row width equally. Text that
                    // overflows its space is cut with an ellipsis.
                    Text(
                        modifier = Modifier
                            .weight(1f)
                            .padding(4.dp),
                        color = theme.actionBarDefaultSubtitle,
                        text = str,
                        textAlign = index.run {
                            // Index 0 (MAC) hugs the left edge, index 1 is centred, and index 2
                            // (IpDetected) hugs the right edge.
                            when (index) {
                                0 -> TextAlign.Start
                                1 -> TextAlign.Center
                                else -> TextAlign.End
                            }
                        },
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

            }

        }
    }
}
