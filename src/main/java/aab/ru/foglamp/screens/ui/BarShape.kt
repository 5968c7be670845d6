/*
 * Builds a Compose outline for a bar whose top edge lies one circle radius below the top of its
 * bounds and rises into a curve centred offset pixels from the left. createOutline passes size and
 * density to getPath. getPath converts the Dp values to pixels, then traces the left corner, the
 * curve, the right corner and the bottom edge.
 */
package aab.ru.foglamp.screens.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Форма панели с вырезом под круг
 */
internal class BarShape(
    private val offset: Float,
    private val circleRadius: Dp,
    private val cornerRadius: Dp,
    private val circleGap: Dp = 2.dp,
): Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline =
        Outline.Generic(
            path = getPath(size, density)
        )

    private fun getPath(size: Size, density: Density): Path {

        // зазор вокруг круга сейчас не учитывается (множитель 0)
        val circleWithGapRadius = with(density) { (circleRadius + circleGap * 0f).toPx() }
        val cornerRadius = with(density) { cornerRadius.toPx() }
        val cornerDiameter = 2 * cornerRadius

        val path = Path()

        // The curve spans 1.5 radii on each side of offset: with a 20px radius and offset 100, it
        // runs from x = 70 to x = 130.
        val notchStart = offset - circleWithGapRadius * 1.5f
        val notchEnd = offset + circleWithGapRadius * 1.5f

        val bottom = size.height
        val width = size.width

        path.moveTo(0.0f, bottom)

        // угол левый верхний
        if (notchStart > 0) {
            // The corner box is limited by the room left of the curve. With an 8px corner radius,
            // it is 32px once notchStart reaches 16, and otherwise twice notchStart.
            val rectSide = if (notchStart >= cornerDiameter) {
                cornerDiameter * 2
            } else {
                notchStart * 2

            }
            path.arcTo(
                rect = Rect(
                    left = 0f,
                    top = circleWithGapRadius,
                    right = rectSide,
                    bottom = rectSide
                ),
                startAngleDegrees = 180f,
                sweepAngleDegrees = 90.0f,
                forceMoveTo = false
            )
        }

        path.lineTo(x = notchStart, y = circleWithGapRadius)

        // The two cubics meet at (offset, radius / 2), half a radius above the edge; in the
        // example above, the peak is at (100, 10).
        path.cubicTo(
            x1 = offset - circleWithGapRadius,
            y1 = circleWithGapRadius,
            x2 = offset - circleWithGapRadius,
            y2 = circleWithGapRadius / 2,
            x3 = offset,
            y3 = circleWithGapRadius / 2,
        )
        path.cubicTo(
            x1 = offset + circleWithGapRadius,
            y1 = circleWithGapRadius / 2,
            x2 = offset + circleWithGapRadius,
            y2 = circleWithGapRadius,
            x3 = notchEnd,
            y3 = circleWithGapRadius
        )

        // Mirrors the left corner, limited by the room between notchEnd and the right edge.
        if (notchEnd < width) {
            val rectSize = if (notchEnd <= width - cornerDiameter) {
                cornerDiameter * 2
            } else {
                (width - notchEnd) * 2
            }
            path.arcTo(
                rect = Rect(
                    left = width - rectSize,
                    top = circleWithGapRadius,
                    right = width,
                    bottom = rectSize
                ),
                startAngleDegrees = -90f,
                sweepAngleDegrees = 90.0f,
                forceMoveTo = false
            )
       }

        // close joins back to (0, bottom), which gives the flat bottom edge.
        path.lineTo(width, bottom)

        path.close()

        return path
    }
}
