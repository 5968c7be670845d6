/*
 * Draws a square test dial: a rounded black outline inset 50 px inside the canvas, and 60 radial
 * marks around a circle centred in it. For each mark the code finds a point on the circle and
 * draws an optional short black tick inward from it. It then asks getEdgePoint where the same ray
 * from the centre meets the body rectangle, and draws a red segment between those two points.
 */
package aab.ru.foglamp.screens.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun ClockWithScale() {
    Canvas(modifier = Modifier
        .size(300.dp)
        .padding(16.dp)) {
        val canvasWidth = size.width
        val canvasHeight = size.height
        
        // Корпус - скругленный прямоугольник
        val bodyWidth = canvasWidth - 100f
        val bodyHeight = canvasHeight - 100f
        val rectLeft = 50f
        val rectTop = 50f
        val rectRight = bodyWidth + rectLeft
        val rectBottom = bodyHeight + rectTop
        
        // With a 600×600 px canvas the body is 500×500 and spans 50..550, so the centre is 300,300
        // and moveRadius below is 250 − 20 = 230.
        val centerX = (rectLeft + rectRight) / 2
        val centerY = (rectTop + rectBottom) / 2
        val rectWidth = rectRight - rectLeft
        val rectHeight = rectBottom - rectTop
        
        // Радиус передвижения (немного меньше половины минимального размера)
        val moveRadius = rectWidth.coerceAtMost(rectHeight) / 2 - 20f
        
        // Рисуем корпус
        drawRoundRect(
            color = Color.Black,
            topLeft = Offset(rectLeft, rectTop),
            size = Size(bodyWidth, bodyHeight),
            cornerRadius = CornerRadius(40f),
            style = Stroke(width = 8f)
        )
        
        // Рисуем деления
        for (i in 0 until 60) {
            // Six degrees per mark covers 360 over 60 marks. Subtracting 90 puts mark 0 at the
            // top, because canvas y grows downward, and mark 15 at angle 0 points right.
            val angle = (i * 6 - 90).toDouble()
            val angleRad = Math.toRadians(angle)
            // Even marks get zero length, so their black line collapses to a point and only the
            // red segment shows; odd marks reach 10 px inside the circle.
            val tickLength = if (i % 2 == 0) 0f else 10f
            val tickInnerRadius = moveRadius - tickLength
            
            // Часть ВНУТРИ (от tickInnerRadius до moveRadius) - чёрная
            val blackStart = Offset(
                x = (centerX + cos(angleRad) * tickInnerRadius).toFloat(),
                y = (centerY + sin(angleRad) * tickInnerRadius).toFloat()
            )
            val blackEnd = Offset(
                x = (centerX + cos(angleRad) * moveRadius).toFloat(),
                y = (centerY + sin(angleRad) * moveRadius).toFloat()
            )
            
            drawLine(
                color = Color.Black,
                start = blackStart,
                end = blackEnd
            )
            
            // Часть СНАРУЖИ (от края корпуса до moveRadius) - красная
            val redEnd = getEdgePoint(angleRad, rectWidth, rectHeight, rectLeft = rectLeft, rectRight = rectRight, rectTop = rectTop, rectCenterX = centerX, rectBottom = rectBottom, rectCenterY = centerY)
            
            // The red segment runs from the rectangle edge to the circle point and fills the gap
            // between circle and outline, so it is longest toward the corners.
            drawLine(
                color = Color.Red,
                start = redEnd,
                end = blackEnd
            )
        }
    }
}

// Функция для вычисления точки на краю корпуса
fun getEdgePoint(
    angle: Double,
    rectWidth: Float,
    rectHeight: Float,
    rectRight: Float,
    rectLeft: Float,
    rectCenterY: Float,
    rectCenterX: Float,
    rectBottom: Float,
    rectTop: Float
): Offset {
    // Casts a ray from the rectangle centre at the given angle and returns where it leaves the
    // sharp-cornered rectangle, without the 40 px rounding of the drawn body.
    val dy = sin(angle)
    val dx = cos(angle)
    
    val slope = dy / dx
    val rectSlope = rectHeight / rectWidth
    
    // rectSlope is the slope of the diagonal, so a flatter ray exits through the left or right
    // side and a steeper one through the top or bottom. At angle 0 the slope is 0, giving x =
    // rectRight and y = the centre. At mark 0 dy is −1 and the near-vertical ray takes the top
    // branch.
    return if (abs(slope) <= rectSlope) {
        val x = if (dx > 0) rectRight else rectLeft
        val y = (rectCenterY + (x - rectCenterX) * slope).toFloat()
        Offset(x, y)
    } else {
        val y = if (dy > 0) rectBottom else rectTop
        val x = (rectCenterX + (y - rectCenterY) / slope).toFloat()
        Offset(x, y)
    }
}
