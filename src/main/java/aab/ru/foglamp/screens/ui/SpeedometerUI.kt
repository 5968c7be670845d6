/*
 * Draws speed gauges on a Compose Canvas in three forms: a full dial with labels, hub and needle,
 * a compact dial with only arcs, ticks and readout, and a simpler gauge driven by an integer. The
 * two dial composables animate the incoming speed and clamp it to 0..240. They then use that value
 * directly as the arc sweep in degrees, so one speed unit equals one degree of arc starting at
 * 150°. calculateOffSet turns an angle and distance from the canvas centre into tick and label
 * positions. The integer overload delegates to drawSpeedGauge, which paints arcs and then rotates
 * the raw canvas to place each tick and the hand.
 */
package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.R
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * The default modifier fixes the canvas at 360dp square. Arcs fill the whole canvas bounds, while
 * ticks, labels and needle use a circle of half the height, so a non-square modifier puts them on
 * different curves.
 */
@Composable
fun Speedometer(
    themeApp: IUITheme = ThemeDefault(),
    modifier: Modifier = Modifier
        .background(themeApp.windowBackgroundWhite)
        .padding(9.dp)
        .requiredSize(360.dp),
    scaleAll: Float = 1f,
    speed: Float = 0f
) {

    // Each new speed target starts a 300 ms tween from the current animated value, so the dial
    // eases toward the latest reading instead of jumping.
    val animatedSpeed by animateFloatAsState(
        targetValue = speed,
        animationSpec = tween(
            durationMillis = 300,
            easing = LinearOutSlowInEasing
        )
    )

    // Clamps to the dial's 240° span: speed 75 gives a 75° sweep, 300 gives 240, and a negative
    // speed gives 0. This clamped value also feeds the numeric readout.
    val sweepAngle = when {
        animatedSpeed in 0f..240f -> animatedSpeed
        animatedSpeed > 240f -> 240f
        else -> 0f
    }

    val speedUnit = stringResource(id = R.string.speed_unit)
    val textMeasurer = rememberTextMeasurer()

    // Keyed on sweepAngle, so during an animation the lambda is rebuilt on every frame where the
    // value changes. The other keys matter only when they change independently.
    val onDraw: DrawScope.() -> Unit = remember(scaleAll, themeApp, sweepAngle, textMeasurer, speedUnit) {
        {
            // Taken outside the scale block and used as the pivot for ticks, labels, hub and
            // needle. The scale also pivots on the centre, so all of them stay centred as scaleAll
            // changes.
            val canvasCenter = center
            scale(scaleX = scaleAll, scaleY = scaleAll, pivot = center) {

                // Half the height in pixels. It sets tick, label and needle distances, while the
                // arcs use the default full-canvas bounds.
                val radius = size.height * 0.5f
                val strokeWidth = 12.dp
                val stroke = Stroke(
                    width = strokeWidth.toPx(),
                    cap = StrokeCap.Butt,
                )

                // The gradient origin sits half a stroke in from the top-left corner rather than
                // at the dial centre, and its radius is four times the dial radius. As a result,
                // the colour varies along the wide underglow arc.
                val progressBrush = Brush.radialGradient(
                    colors = listOf(
                        themeApp.listSelectorSDK21,
                        themeApp.dialogLineProgress,
                        Color.Transparent
                    ),
                    center = Offset(
                        x = strokeWidth.toPx() / 2f,
                        y = strokeWidth.toPx() / 2f
                    ),
                    radius = radius * 4f
                )

                // Same geometry as progressBrush, with the theme's red as the middle stop, for the
                // part of the underglow beyond speed 110.
                val progressBrushRed = Brush.radialGradient(
                    colors = listOf(
                        themeApp.listSelectorSDK21,
                        themeApp.dialogTextRed,
                        Color.Transparent
                    ),
                    center = Offset(
                        x = strokeWidth.toPx() / 2f,
                        y = strokeWidth.toPx() / 2f
                    ),
                    radius = radius * 4f
                )

                // Широкая подсветка под дугой прогресса
                drawArc(
                    brush = progressBrush,
                    startAngle = 150f,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    style = Stroke(stroke.width * 1.85f, cap = StrokeCap.Butt)
                )
                // Red segment for speeds above 110: it starts at 150 + 110 = 260° and sweeps
                // sweepAngle - 110. At speed 150 it covers 260° to 300°, painting over the tail of
                // the wider underglow; abs never changes the value inside this branch.
                if (sweepAngle > 110f) {
                    drawArc(
                        brush = progressBrushRed,
                        startAngle = 260f,
                        sweepAngle = abs(sweepAngle - 260f + 150f),
                        useCenter = false,
                        style = Stroke(stroke.width * 1.85f, cap = StrokeCap.Butt)
                    )
                }

                // Кольцо шкалы
                drawArc(
                    color = themeApp.dialogLineProgressBackground,
                    startAngle = 30f,
                    sweepAngle = -240.0f,
                    useCenter = false,
                    style = stroke
                )

                // Прогресс
                drawArc(
                    color = themeApp.dialogLineProgress,
                    startAngle = 150f,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    style = stroke
                )
                // Same red segment on the thin progress ring, drawn after the normal progress arc
                // so it covers that arc's tail.
                if (sweepAngle > 110f) {
                    drawArc(
                        color = themeApp.dialogTextRed,
                        startAngle = 260f,
                        sweepAngle = abs(sweepAngle - 260f + 150f),
                        useCenter = false,
                        style = stroke
                    )
                }

                // Светящееся кольцо
                val glowBrush = Brush.radialGradient(
                    colors = listOf(
                        themeApp.listSelectorSDK21.copy(alpha = 0.25f), // прозрачность для мягкого свечения
                        Color.Transparent
                    ),
                    center = canvasCenter,
                    radius = radius * 1.5f
                )

                // Эффект размытия кольца
                drawArc(
                    brush = glowBrush,
                    startAngle = 150f,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    style = Stroke(stroke.width / 2f, cap = StrokeCap.Round),
                    topLeft = Offset(
                        -stroke.width * 0.15f,
                        -stroke.width * 0.15f
                    )
                )

                // 121 ticks, one every 2 units from 0 to 240. Each tick sits at i + 150°, the
                // angle the progress arc reaches at that speed.
                for (i in 0..240 step 2) {
                    // Цвет и размер меток

                    val angle = Math.toRadians(i.toDouble() + 150.0)
                    // Every 20 units the tick is a 70 px major mark, otherwise 45 px. These
                    // distances are raw pixels, not dp.
                    val length = if ((i % 20) == 0) 70f else 45f

                    // Ticks start 20 px inside the radius and run inward to radius minus length.
                    val startOuter =
                        calculateOffSet(angle, radius - 20f, canvasCenter)
                    val endOuter =
                        calculateOffSet(angle, radius - length, canvasCenter)

                    // Multiples of 10, which include the multiples of 20, get 2dp lines; all other
                    // ticks get 1dp.
                    val strokeWidth =
                        if ((i % 20 == 0) || (i % 10 == 0)) 2f else 1f

                    drawLine(
                        color = themeApp.dialogTextBlack,
                        start = startOuter,
                        end = endOuter,
                        strokeWidth = strokeWidth.dp.toPx()
                    )

                    // Labels appear only on major ticks, 0, 20, …, 240, thirteen in all, and each
                    // is measured anew on every draw.
                    if (i % 20 == 0) {
                        val layout = textMeasurer.measure(
                            text = i.toString(),
                            style = TextStyle.Default.copy(fontSize = 15.sp)
                        )
                        // The label centre lies 120 px in from the radius, past the 70 px inner
                        // end of the major ticks. Subtracting half the measured size centres the
                        // text on that point.
                        val textOffset =
                            calculateOffSet(angle, radius - 120f, canvasCenter)
                        drawText(
                            layout,
                            color = themeApp.dialogTextBlack,
                            topLeft = Offset(
                                textOffset.x - layout.size.width / 2,
                                y = textOffset.y - layout.size.height / 2
                            )
                        )
                    }
                }

                // Центр шкалы
                val centerRadius = 16.dp.toPx()
                // The hub is drawn before the needle, so the needle paints over it. The inner disc
                // at 85% in the background colour leaves a thin accent ring.
                drawCircle(
                    color = themeApp.dialogLineProgress,
                    radius = centerRadius,
                    center = canvasCenter
                )
                drawCircle(
                    color = themeApp.windowBackgroundWhite,
                    radius = centerRadius * 0.85f,
                    center = canvasCenter
                )

                // Указатель стрелки
                rotate(
                    degrees = sweepAngle + 150f,
                    pivot = canvasCenter,
                ) {
                    // Две части: широкое основание и тонкая игла
                    for (part in 0 until 2) {
                        // Part 0 is a 16dp base, half the radius long, shifted back by a quarter
                        // radius so it straddles the pivot. Part 1 is a 6dp needle starting just
                        // behind the centre and ending one stroke width short of the rim. Both are
                        // laid along +x, which the rotation turns to 150° + sweep, the progress
                        // arc's end.
                        val (arrowWidth, arrowLength, arrowShift) = if (part == 0) {
                            Triple(16.dp.toPx(), radius / 2f, radius / 4f)
                        } else {
                            Triple(6.dp.toPx(), radius - stroke.width, 0f)
                        }
                        // The needle uses a translucent header colour. The base uses the
                        // background colour, so it reads as a cut-out over the hub.
                        val arrowColor = if (part != 0) {
                            themeApp.windowBackgroundWhiteBlueHeader.copy(alpha = 0.85f)
                        } else {
                            themeApp.windowBackgroundWhite
                        }
                        // Part 1 is drawn after part 0, so the needle lies on top of the base. The
                        // 10dp corner radius exceeds half of either width, so both ends come out
                        // fully rounded.
                        drawRoundRect(
                            color = arrowColor,
                            topLeft = Offset(
                                canvasCenter.x - arrowWidth / 2 - arrowShift,
                                canvasCenter.y - arrowWidth / 2
                            ),
                            size = Size(arrowLength, arrowWidth),
                            cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
                        )
                    }
                }

                // Текст скорости
                val speedText = textMeasurer.measure(
                    text = sweepAngle.toInt().toString(),
                    style = TextStyle.Default.copy(fontSize = 25.sp)
                )
                val unitText = textMeasurer.measure(
                    text = speedUnit,
                    style = TextStyle.Default.copy(fontSize = 18.sp)
                )

                // The readout shows the clamped animated value truncated to an integer. It
                // therefore counts through intermediate numbers during the tween and stops at 240
                // or 0 at the limits. It is centred horizontally with its top at 60% of the
                // height.
                drawText(
                    speedText,
                    color = themeApp.windowBackgroundWhiteBlueHeader,
                    topLeft = Offset(
                        (size.width / 2f) - (speedText.size.width / 2),
                        y = size.height * 0.6f
                    )
                )

                // The unit line sits directly below the number: its top is the number's top plus
                // the number's measured height.
                drawText(
                    unitText,
                    color = themeApp.windowBackgroundWhiteBlueHeader,
                    topLeft = Offset(
                        (size.width / 2f) - (unitText.size.width / 2),
                        y = (size.height * 0.6f) + speedText.size.height
                    )
                )
            }
        }
    }

    // The modifier decides the canvas size; scaleAll only scales the drawing inside it, not the
    // layout.
    Canvas(
        modifier = modifier,
        onDraw = onDraw
    )
}

/**
 * Converts an angle and distance from the centre into canvas coordinates. Because y points down,
 * increasing angles turn clockwise, matching drawArc angles. For example, 150° at distance 100
 * from centre (180, 180) gives about (93.4, 230).
 */
private fun calculateOffSet(angle: Double, radius: Float, canvasCenter: Offset): Offset {
    val x = (radius * cos(angle) + canvasCenter.x).toFloat()
    val y = (radius * sin(angle) + canvasCenter.y).toFloat()
    return Offset(x, y)
}

/**
 * Без цифр шкалы, центра и стрелки
 */
@Composable
fun SpeedometerCompact(
    themeApp: IUITheme = ThemeDefault(),
    modifier: Modifier = Modifier
        .background(themeApp.windowBackgroundWhite)
        .padding(9.dp)
        .requiredSize(360.dp),
    scaleAll: Float = 1f,
    speed: Float = 0f
) {

    val animatedSpeed by animateFloatAsState(
        targetValue = speed,
        animationSpec = tween(
            durationMillis = 300,
            easing = LinearOutSlowInEasing
        )
    )

    val sweepAngle = when {
        animatedSpeed in 0f..240f -> animatedSpeed
        animatedSpeed > 240f -> 240f
        else -> 0f
    }

    val speedUnit = stringResource(id = R.string.speed_unit)
    val textMeasurer = rememberTextMeasurer()

    // Follows the same pipeline as Speedometer through the ticks but leaves out labels, hub and
    // needle, so textMeasurer serves only the readout.
    val onDraw: DrawScope.() -> Unit = remember(scaleAll, themeApp, sweepAngle, textMeasurer, speedUnit) {
        {
            val canvasCenter = center

            scale(scaleX = scaleAll, scaleY = scaleAll, pivot = center) {

                val radius = size.height * 0.5f
                val strokeWidth = 12.dp
                val stroke = Stroke(
                    width = strokeWidth.toPx(),
                    cap = StrokeCap.Butt,
                )

                val progressBrush = Brush.radialGradient(
                    colors = listOf(
                        themeApp.listSelectorSDK21,
                        themeApp.dialogLineProgress,
                        Color.Transparent
                    ),
                    center = Offset(
                        x = strokeWidth.toPx() / 2f,
                        y = strokeWidth.toPx() / 2f
                    ),
                    radius = radius * 4f
                )

                val progressBrushRed = Brush.radialGradient(
                    colors = listOf(
                        themeApp.listSelectorSDK21,
                        themeApp.dialogTextRed,
                        Color.Transparent
                    ),
                    center = Offset(
                        x = strokeWidth.toPx() / 2f,
                        y = strokeWidth.toPx() / 2f
                    ),
                    radius = radius * 4f
                )

                // Широкая подсветка под дугой прогресса
                drawArc(
                    brush = progressBrush,
                    startAngle = 150f,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    style = Stroke(stroke.width * 1.85f, cap = StrokeCap.Butt)
                )
                if (sweepAngle > 110f) {
                    drawArc(
                        brush = progressBrushRed,
                        startAngle = 260f,
                        sweepAngle = abs(sweepAngle - 260f + 150f),
                        useCenter = false,
                        style = Stroke(stroke.width * 1.85f, cap = StrokeCap.Butt)
                    )
                }

                // Кольцо шкалы
                drawArc(
                    color = themeApp.dialogLineProgressBackground,
                    startAngle = 30f,
                    sweepAngle = -240.0f,
                    useCenter = false,
                    style = stroke
                )

                // Прогресс
                drawArc(
                    color = themeApp.dialogLineProgress,
                    startAngle = 150f,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    style = stroke
                )
                if (sweepAngle > 110f) {
                    drawArc(
                        color = themeApp.dialogTextRed,
                        startAngle = 260f,
                        sweepAngle = abs(sweepAngle - 260f + 150f),
                        useCenter = false,
                        style = stroke
                    )
                }

                // Светящееся кольцо
                val glowBrush = Brush.radialGradient(
                    colors = listOf(
                        themeApp.listSelectorSDK21.copy(alpha = 0.25f), // прозрачность для мягкого свечения
                        Color.Transparent
                    ),
                    center = canvasCenter,
                    radius = radius * 1.5f
                )

                // Эффект размытия кольца
                drawArc(
                    brush = glowBrush,
                    startAngle = 150f,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    style = Stroke(stroke.width / 2f, cap = StrokeCap.Round),
                    topLeft = Offset(
                        -stroke.width * 0.15f,
                        -stroke.width * 0.15f
                    )
                )

                // Same 121 ticks as the full dial, at the same angles and pixel lengths, without
                // labels.
                for (i in 0..240 step 2) {
                    // Цвет и размер меток

                    val angle = Math.toRadians(i.toDouble() + 150.0)
                    val length = if ((i % 20) == 0) 70f else 45f

                    val startOuter =
                        calculateOffSet(angle, radius - 20f, canvasCenter)
                    val endOuter =
                        calculateOffSet(angle, radius - length, canvasCenter)

                    val strokeWidth =
                        if ((i % 20 == 0) || (i % 10 == 0)) 2f else 1f

                    drawLine(
                        color = themeApp.dialogTextBlack,
                        start = startOuter,
                        end = endOuter,
                        strokeWidth = strokeWidth.dp.toPx()
                    )
                }

                // Текст скорости
                val speedText = textMeasurer.measure(
                    text = sweepAngle.toInt().toString(),
                    style = TextStyle.Default.copy(fontSize = 25.sp)
                )
                val unitText = textMeasurer.measure(
                    text = speedUnit,
                    style = TextStyle.Default.copy(fontSize = 18.sp)
                )

                // The readout uses the clamped animated value, as in the full dial, so it stays
                // within 0..240.
                drawText(
                    speedText,
                    color = themeApp.windowBackgroundWhiteBlueHeader,
                    topLeft = Offset(
                        (size.width / 2f) - (speedText.size.width / 2),
                        y = size.height * 0.6f
                    )
                )

                drawText(
                    unitText,
                    color = themeApp.windowBackgroundWhiteBlueHeader,
                    topLeft = Offset(
                        (size.width / 2f) - (unitText.size.width / 2),
                        y = (size.height * 0.6f) + speedText.size.height
                    )
                )
            }
        }
    }

    Canvas(
        modifier = modifier,
        onDraw = onDraw
    )
}

/**
 * Overload that takes an integer progress and draws on a square canvas filling the available
 * width.
 */
@Composable
fun Speedometer(progress: Int) {
    Canvas(modifier = Modifier
        .fillMaxWidth()
        .aspectRatio(1f)) {
        // The arc starts at 135° and spans 275°, while the tick angles start at -45°. Each tick is
        // drawn pointing to 180° before rotation, so -45 lands on the arc start at 135°. With step
        // 5 degrees per unit, progress 55 fills the arc.
        val startAngle = 135f
        val sweepAngle = 275
        val step = 5
        val startPoint = -45
        drawSpeedGauge(progress, startAngle, sweepAngle, step, startPoint, this)
    }
}

private fun drawSpeedGauge(
    progress: Int,
    startAngle: Float,
    sweepAngle: Int,
    step: Int,
    startPoint: Int,
    scope: DrawScope
) {
    val canvasWidth = scope.size.width
    val canvasHeight = scope.size.height
    val center = Offset(canvasWidth / 2, canvasHeight / 2)
    // Arcs go in a centred box a quarter of the canvas in from each edge and half its size, so the
    // coloured ring is much smaller than the canvas.
    val topLeft = Offset(canvasWidth / 4, canvasHeight / 4)
    val size = Size(canvasWidth / 2, canvasHeight / 2)
    val strokeWidth = 20f
    val drawContext = scope.drawContext
    val canvas = drawContext.canvas

    // Цвета зависят от уровня прогресса
    val (progressColor, backgroundColor) = when {
        // Colour bands: below 20 red, below 40 orange, otherwise green. Negative progress also
        // falls in the first band.
        progress < 20 -> Pair(Color(0xFFD32F2F), Color(0xFFFFCDD2))  // Using Material Red
        progress < 40 -> Pair(Color(0xFFF57C00), Color(0xFFFFE0B2))  // Using Material Orange
        else -> Pair(Color(0xFF388E3C), Color(0xFFC8E6C9))           // Using Material Green
    }

    // One Paint is reused for every tick and the hand, and its colour and width are set again on
    // each pass.
    val paint = Paint().apply {
        color = progressColor
    }

    // Background arc
    scope.drawArc(
        color = backgroundColor,
        startAngle = startAngle,
        sweepAngle = sweepAngle.toFloat(),
        useCenter = false,
        topLeft = topLeft,
        size = size,
        style = Stroke(
            width = strokeWidth,
            miter = 0f,
            cap = StrokeCap.Round
        )
    )

    // Sweep is 5° per unit, so progress 30 gives 150°. Nothing clamps it: values above 55 sweep
    // past the background arc, and negative values sweep backwards.
    scope.drawArc(
        color = progressColor,
        startAngle = startAngle,
        sweepAngle = (step * progress).toFloat(),
        useCenter = false,
        topLeft = topLeft,
        size = size,
        style = Stroke(
            width = strokeWidth,
            miter = 0f,
            cap = StrokeCap.Round
        )
    )

    // Draw center circle
    scope.drawCircle(progressColor, radius = 50f, center = center)
    // White then black discs inside the 50 px coloured disc form a ringed hub. The radii are
    // pixels.
    scope.drawCircle(Color.White, radius = 25f, center = center)
    scope.drawCircle(Color.Black, radius = 20f, center = center)

    // Draw ticks and hand of gauge
    val endPoint = startPoint + sweepAngle
    // With -45..230 step 5 there are 56 ticks, index 0..55. Tick k sits at 180 + (-45 + 5k) = 135
    // + 5k degrees, exactly where a progress of k ends its arc.
    var index = 0
    for (angle in startPoint..endPoint step step) {
        // Reset on each pass because drawing the hand switches the paint to black.
        paint.color = progressColor
        // Every fifth tick runs from x 0 with a 3 px line; the others start 16 px in with a 1 px
        // line. All ticks end at x 80, near the canvas edge and outside the central arc.
        val lineInset = if (index % 5 != 0) 16f else 0f
        val lineSize = if (index % 5 == 0) 3f else 1f
        paint.strokeWidth = lineSize

        // Saving before and restoring after each rotation keeps the rotations from adding up. Each
        // tick is therefore rotated from the unrotated canvas.
        canvas.save()
        val x = canvasWidth / 2
        val y = canvasHeight / 2
        // Rotates about the canvas centre. A line on the left part of the horizontal centre line
        // points to 180°, so rotating by angle moves it to 180 + angle; for example, -45 gives
        // 135°.
        canvas.rotate(angle.toFloat(), x, y)
        canvas.drawLine(
            p1 = Offset(x = lineInset, y = canvasHeight / 2f),
            p2 = Offset(x = 80f, y = canvasHeight / 2f),
            paint = paint
        )
        // The hand is drawn only at the tick whose index equals progress, so progress outside
        // 0..55 draws no hand.
        if (index == progress) {
            paint.color = Color.Black
            // Triangle with a 10 px base across the centre and its tip at a quarter of the width.
            // It points left before rotation, so after rotation it points the same way as the
            // current tick.
            val path = Path().apply {
                moveTo(x, canvasHeight / 2 - 5)
                lineTo(x, canvasHeight / 2 + 5)
                lineTo(canvasWidth / 4, y)
                lineTo(x, canvasHeight / 2 - 5)
                close()
            }
            canvas.drawPath(path, paint)
        }
        canvas.restore()
        index++
    }
}
