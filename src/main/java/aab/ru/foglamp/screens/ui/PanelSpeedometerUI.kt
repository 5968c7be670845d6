/*
 * Draws a Compose dashboard card that combines fog lamp device details with car telemetry: speed,
 * steering angle, gear, day or night mode and engine state. PanelSpeedometer turns its FogLamp,
 * Ecarx, FogWiFiInfo and UserPreferences arguments into display values. It lays out a header and a
 * footer through Info, with a control block and a gear column between them whose left-right order
 * follows the gear column preference. Info hands the WiFi entry to DownUp for its traffic arrows.
 * SegmentedProgressIndicator draws a background track and a filled track through the same
 * drawSegments routine, and SpeedometerN strokes the path built by createCornersPath.
 */
package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.R
import aab.ru.foglamp.models.FogWiFiInfo
import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.models.ecarx.DayNightValue
import aab.ru.foglamp.models.ecarx.Ecarx
import aab.ru.foglamp.models.ecarx.GearValue
import aab.ru.foglamp.models.ecarx.SteeringWheelAngleValue
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardDoubleArrowDown
import androidx.compose.material.icons.filled.KeyboardDoubleArrowUp
import androidx.compose.material.icons.filled.SignalWifiStatusbarNull
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.min

/**
 * Defaults for SegmentedProgressIndicator: the bar height, the gap between segments, the segment
 * count and the alpha applied to the bar color to get the track color.
 */
private val ProgressHeight: Dp = 4.dp

private val SegmentGap: Dp = 8.dp

private const val NumberOfSegments = 8

private const val BackgroundOpacity = 0.25f

/**
 * Renders the whole panel from the passed models; every argument has a default, so it can be
 * called with none. Info reads listDownUp as the download flag first and the upload flag last.
 */
@Composable
fun PanelSpeedometer(
    userPreferences: UserPreferences? = null,
    themeApp: IUITheme = ThemeDefault(),
    fogLamp: FogLamp = FogLamp(),
    ecarx: Ecarx = Ecarx(),
    fogWiFiInfo: FogWiFiInfo = FogWiFiInfo(),
    listDownUp: List<Boolean> = listOf(false, false),
) {
    // linkedMapOf keeps insertion order, and Info relies on it: the first entry is start-aligned,
    // the last end-aligned and the middle one centered. Info special-cases the WiFi key, showing
    // the WiFi name as its title and rssi below it.
    val dataInfo = linkedMapOf(
        R.string.mainscreen_info_ipv4 to fogLamp.ipDetected,
        R.string.mainscreen_info_wifi to fogLamp.rssi,
        R.string.mainscreen_info_mac to fogLamp.mac,
    )
    val dataFooter = linkedMapOf(
        R.string.mainscreen_info_serialnumber to fogLamp.serialNumber,
        R.string.mainscreen_info_free_status to fogLamp.memoryInfo,
        R.string.mainscreen_info_version to fogLamp.version,
    )
    // The key order fixes the on-screen order R, N, D, P of the gear column. The indexes in
    // dataGear line up with these keys, so currentGearIndex can select a cell.
    val dataGearRaw = linkedMapOf(
        GearValue.REVERSE to "R",
        GearValue.NEUTRAL to "N",
        GearValue.DRIVE to "D",
        GearValue.PARK to "P"
    )
    val dataGear = dataGearRaw.values.toList()
    // indexOf yields -1 when carGear is not one of these four keys, and then no gear cell is
    // highlighted.
    val currentGearIndex = dataGearRaw.keys.indexOf(ecarx.carGear)
    // Picks the day/night icon and its tint. Only EMPTY switches the tint to the subtitle color,
    // while UNKNOWN keeps the header color with the combined icon.
    val (carModeIcon, carModeColor) = when (ecarx.carMode) {
        DayNightValue.NIGHT -> aab.ru.foglamp.R.drawable.dark_mode to themeApp.windowBackgroundWhiteBlueHeader
        DayNightValue.DAY -> aab.ru.foglamp.R.drawable.light_mode to themeApp.windowBackgroundWhiteBlueHeader
        DayNightValue.UNKNOWN -> aab.ru.foglamp.R.drawable.dark_light_mode to themeApp.windowBackgroundWhiteBlueHeader
        DayNightValue.EMPTY -> aab.ru.foglamp.R.drawable.dark_light_mode to themeApp.actionBarDefaultSubtitle
    }
    // When preferences exist, checkEcarxCarDriving may replace the raw driving flag; without them
    // the Ecarx value is used. The result only selects the engine icon tint.
    val carDriving = userPreferences?.checkEcarxCarDriving(ecarx.carDriving) ?: ecarx.carDriving
    val carDrivingColor =
        if (carDriving) themeApp.windowBackgroundWhiteBlueHeader else themeApp.actionBarDefaultSubtitle
    // The magnitude feeds both the arc length and the digits; the direction comes separately from
    // carAngleValue.
    val carAngleDegreeAbs = abs(ecarx.carAngleDegree)
    val speedLessThan = fogLamp.speedLessThan.toList()
    val angleMoreThan = fogLamp.angleMoreThan.toList()
    // Without preferences this is false, which shows the angle digits at half alpha. The speed and
    // angle threshold collections are turned into lists for checkSpeedAngle.
    val isSpeedAngle = userPreferences?.checkSpeedAngle(
        ecarx.carSpeed,
        abs(ecarx.carAngleDegree),
        speedLessThan,
        angleMoreThan
    ) ?: false
    // Sign of the steering direction. It multiplies the arc sweep, so right turns draw clockwise,
    // left turns draw counterclockwise and EMPTY draws no arc.
    val carAngleValue = when (ecarx.carAngleValue) {
        SteeringWheelAngleValue.LEFT -> -1
        SteeringWheelAngleValue.RIGHT -> 1
        SteeringWheelAngleValue.EMPTY -> 0
    }
    val infiniteTransition = rememberInfiniteTransition()
    val angleAnimation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f * carAngleValue,
        animationSpec = infiniteRepeatable(
            // Use the infinite repeatable animation with tween animation
            animation = tween(
                durationMillis = 2000,
                easing = LinearEasing,
                delayMillis = 0
            ),
            repeatMode = RepeatMode.Restart
        )
    )
    // One value serves as the card corner radius, the speed box padding and the spacer width
    // between the mode icon, the angle dial and the engine icon.
    val padding = 12.dp
    val shape = RoundedCornerShape(padding)
    val size = remember { mutableStateOf(IntSize.Zero) }
    val colors = CardDefaults.cardColors(
        containerColor = themeApp.dialogButtonSelector,
        contentColor = themeApp.windowBackgroundWhiteBlueHeader
    )
    val border = BorderStroke(1.dp, themeApp.actionBarDefault)
    val interactionSource = remember { MutableInteractionSource() }
    val indication = remember { ripple(bounded = true, color = themeApp.dialogButton) }
    // true when the gear column is placed on the right side
    val gearColumnOnRight = (userPreferences?.akppPosition ?: 1) == 1
    Card(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .clickable(
                interactionSource = interactionSource,
                indication = indication,
                enabled = false,
                onClick = {},
            ),
        colors = colors,
        border = border,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            Info(
                themeApp = themeApp,
                mapInfoData = dataInfo,
                fogWiFiInfo = fogWiFiInfo,
                listDownUp = listDownUp
            )
            HorizontalDivider(color = themeApp.divider)
            // Both blocks are stored as composable lambdas so the Row at the bottom can call them
            // in either order without duplicating their layout.
            val blockControl = @Composable {
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f)
                        .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
                        .paint(
                            painter = painterResource(id = R.drawable.rotation_locked),
                            contentScale = ContentScale.Fit,
                            alpha = if (userPreferences?.autoControlFogLamp == false) 0.2f else 0f,
                            colorFilter = ColorFilter.tint(themeApp.actionBarDefaultSubtitle)
                        )

                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(padding),
                        contentAlignment = Alignment.Center
                    ) {
                        // The Row is bottom-aligned, so the unit label lines up with the lower
                        // edge of the large speed digits.
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Bottom
                        ) {
                            // Speed is truncated to an integer and left-padded to three
                            // characters, e.g. 7.8 becomes "007". padStart never shortens a
                            // string, so 1000 stays four characters.
                            val speed = ecarx.carSpeed.toInt().toString().padStart(3, '0').toCharArray()
                            val speedAnnotated = buildAnnotatedString {
                                // A digit is dimmed when it and every digit before it are '0',
                                // that is, when it is a leading zero; the last digit is exempt.
                                // For "007" the prefixes "0" and "00" are all zeros, so those two
                                // digits dim and "7" is bright. For "100" the prefix "1" has no
                                // zero, so every digit stays bright. For "000" only the final 0 is
                                // bright.
                                speed.forEachIndexed { index, c ->
                                    withStyle(
                                        SpanStyle(
                                            color = if (index == speed.lastIndex) themeApp.windowBackgroundWhiteBlueHeader
                                            else if (speed.take(index + 1).count { it == '0' } == index + 1)
                                                themeApp.actionBarDefault.copy(alpha = 0.2f)
                                            else themeApp.windowBackgroundWhiteBlueHeader
                                        )
                                    ) {
                                        append(c.toString())
                                    }
                                }

                            }
                            Text(
                                text = speedAnnotated,
                                color = themeApp.windowBackgroundWhiteBlueHeader,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Start,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                                style = MaterialTheme.typography.displayLarge.copy(
                                    fontFamily = DigitalFontFamily
                                ),
                            )
                            Text(
                                text = stringResource(id = R.string.speed_unit),
                                color = themeApp.windowBackgroundWhiteBlueHeader,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Start,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                                style = MaterialTheme.typography.headlineLarge,
                            )

                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(id = carModeIcon),
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = carModeColor,
                        )
                        Spacer(modifier = Modifier.width(padding))
                        Box(
                            modifier = Modifier.size(64.dp * 1.25f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Compose measures arc angles clockwise from the 3 o'clock position,
                            // so 270 starts the arc at 12 o'clock.
                            val arcStartAngle = 270f
                            // The sweep is capped at a half circle and signed by direction: 45
                            // degrees left gives -45f, 200 degrees right gives 180f, and EMPTY
                            // gives 0f.
                            val arcSweepAngle = min(carAngleDegreeAbs, 180) * carAngleValue * 1f
                            Canvas(modifier = Modifier.fillMaxSize()) {
                                val halfHeight = this.size.height / 2f
                                val strokeWidth = 12.dp.toPx()
                                val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Butt)
                                // First pass: a full 360-degree ring, 2 dp wide, drawn as the dial
                                // track behind the steering arc.
                                drawArc(
                                    brush = Brush.radialGradient(
                                        colors = listOf(
                                            themeApp.listSelectorSDK21.copy(alpha = 0.25f),
                                            Color.Transparent
                                        ),
                                        radius = halfHeight * 2.5f,
                                        center = center,
                                    ),
                                    startAngle = 0f,
                                    sweepAngle = 360f,
                                    useCenter = false,
                                    topLeft = Offset(0f, 0f),
                                    size = this.size,
                                    style = Stroke(width = 2.dp.toPx()),
                                )
                                // Second pass: the steering arc, 4 dp wide, drawn over the track.
                                // Its gradient is centered half the 12 dp stroke width in from the
                                // top-left corner, not at the canvas center.
                                drawArc(
                                    brush = Brush.radialGradient(
                                        colors = listOf(
                                            themeApp.windowBackgroundWhiteBlueHeader.copy(alpha = 0.75f),
                                            themeApp.dialogLineProgress.copy(alpha = 1f),
                                            themeApp.windowBackgroundWhiteBlueHeader.copy(alpha = 0.25f),
                                        ),
                                        radius = halfHeight * 4f,
                                        center = Offset(stroke.width / 2f, stroke.width / 2f)
                                    ),
                                    startAngle = arcStartAngle,
                                    sweepAngle = arcSweepAngle,
                                    useCenter = false,
                                    topLeft = Offset(0f, 0f),
                                    size = this.size,
                                    style = Stroke(width = 4.dp.toPx()),
                                )
                            }
                            val carAngleDegreeString = carAngleDegreeAbs.toString()
                            // Both texts get the same width, at least two characters, so the value
                            // lines up over the zeros. An angle of 5 gives "00" behind " 5", and
                            // 123 gives "000" behind "123".
                            val carAngleDegreeStringLength = carAngleDegreeString.length.coerceAtLeast(2)
                            // Two Texts are stacked at the center of the same Box: position 0
                            // draws a faint row of zeros as a background, and position 1 draws the
                            // real angle over it.
                            repeat(2) { position ->
                                val value: String
                                val textColor: Color
                                if (position == 0) {
                                    value = "0".repeat(carAngleDegreeStringLength)
                                    textColor = themeApp.actionBarDefault.copy(alpha = 0.6f)
                                } else {
                                    value = carAngleDegreeAbs.toString()
                                    // Full color when checkSpeedAngle returned true, half alpha
                                    // otherwise.
                                    textColor = when (isSpeedAngle) {
                                        true -> themeApp.windowBackgroundWhiteBlueHeader
                                        false -> themeApp.windowBackgroundWhiteBlueHeader.copy(alpha = 0.5f)
                                    }
                                }
                                Text(
                                    text = value.padStart(carAngleDegreeStringLength, ' '),
                                    modifier = Modifier
                                        .padding(8.dp)
                                        .align(Alignment.Center),
                                    color = textColor,
                                    style = MaterialTheme.typography.displaySmall.copy(
                                        fontFamily = DigitalFontFamily
                                    ),
                                    autoSize = TextAutoSize.StepBased(
                                        minFontSize = 12.sp,
                                        maxFontSize = 64.sp * 1.25f,
                                        stepSize = 1.sp
                                    ),
                                    textAlign = TextAlign.Center,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                        Spacer(modifier = Modifier.width(padding))
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The map pairs each icon with its tint; its one entry here draws the
                            // engine icon tinted by carDriving.
                            mapOf(
                                R.drawable.engine to carDrivingColor,
                            ).forEach { (iconResource, color) ->
                                Icon(
                                    painter = painterResource(id = iconResource),
                                    contentDescription = null,
                                    modifier = Modifier.size(64.dp),
                                    tint = color,
                                )
                            }
                        }
                    }
                }
            }
            val blockGear = @Composable {
                // Extra end padding from akppRightPadding applies only when the column is on the
                // right. It is truncated to whole dp and is 0 without preferences.
                val endPadding = if (!gearColumnOnRight) 0.dp else (userPreferences?.akppRightPadding?.toInt() ?: 0).dp
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(
                            start = 0.dp, top = 16.dp, end = endPadding, bottom = 16.dp,
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    dataGear.forEachIndexed { position, value ->
                        val cornerRadii = listOf(0.dp, 8.dp)
                        // With the gear column on the right, leftEndRadius = 0 and startRadius = 8 dp.
                        // On the left, leftEndRadius = 8 dp and startRadius = 0. The start corners use
                        // startRadius, so the start side is square when the column sits on the left.
                        val sideRadii = if (!gearColumnOnRight) cornerRadii.reversed() else cornerRadii
                        // zipWithNext on the two-element list yields exactly one pair, so first()
                        // destructures it into the two radii.
                        val (leftEndRadius, startRadius) = sideRadii.zipWithNext().first()
                        // On the right, the end corners round only when endPadding is positive, so
                        // the cells stay square against the card edge otherwise. On the left, the
                        // end side takes the 8 dp radius.
                        val endRadius = if (gearColumnOnRight) {
                            if (endPadding > 0.dp) startRadius else 0.dp
                        } else leftEndRadius
                        // With four gears: R (0) rounds its top corners, N falls to the square
                        // else branch and D (lastIndex - 1) rounds its bottom corners, so R, N and
                        // D read as one block. P (lastIndex) is rounded on all corners as a
                        // separate button below a spacer.
                        val shape = when (position) {
                            0 -> RoundedCornerShape(topStart = startRadius, topEnd = endRadius)
                            dataGear.lastIndex - 1 -> RoundedCornerShape(bottomEnd = endRadius, bottomStart = startRadius)
                            dataGear.lastIndex -> RoundedCornerShape(
                                topStart = startRadius,
                                topEnd = endRadius,
                                bottomEnd = endRadius,
                                bottomStart = startRadius
                            )

                            else -> RoundedCornerShape(0.dp)
                        }
                        // The cell at currentGearIndex gets the action background and a bold
                        // displayLarge letter. The others get a faint fill and displayMedium in
                        // the subtitle color.
                        val (color, typography) =
                            if (position == currentGearIndex) themeApp.chats_actionBackground to MaterialTheme.typography.displayLarge.copy(
                                color = themeApp.actionBarDefaultTitle,
                                fontWeight = FontWeight.Bold,
                            )
                            else themeApp.actionBarDefault.copy(alpha = 0.1f) to MaterialTheme.typography.displayMedium.copy(
                                color = themeApp.actionBarDefaultSubtitle
                            )
                        // border comes before background with the same shape, so both follow the
                        // rounded corners chosen above; every cell is 64 dp square.
                        Column(
                            modifier = Modifier
                                .border(
                                    border = BorderStroke(
                                        width = 1.dp,
                                        color = themeApp.actionBarDefault.copy(alpha = 0.2f)
                                    ),
                                    shape = shape,
                                )
                                .background(
                                    color = color,
                                    shape = shape
                                )
                                .size(64.dp)
                            , verticalArrangement = Arrangement.Center
                            , horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = value,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                                style = typography
                            )
                        }
                        // The 16 dp gap after D is what separates P from the R-N-D group.
                        if (position == dataGear.lastIndex - 1) Spacer(
                            modifier = Modifier
                                .height(16.dp)
                        )
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                , horizontalArrangement = Arrangement.Start
                , verticalAlignment = Alignment.Top
            ) {
                // The control block comes first and the gears last when the column is on the
                // right; the order is reversed when it is on the left.
                listOf(blockControl, blockGear).let { if (!gearColumnOnRight) it.reversed() else it }
                    .forEach {
                        it()
                    }
            }
            HorizontalDivider(color = themeApp.divider)

            Info(
                themeApp = themeApp, mapInfoData = dataFooter, fogWiFiInfo = fogWiFiInfo, listDownUp = listDownUp
            )
        }
    }
}

/**
 * Lays out one header or footer row, where each map entry becomes an equal-width column with a
 * bold title above a description. For the WiFi key, fogWiFiInfo.name and a status icon replace the
 * title, and download and upload arrows driven by listDownUp flank the description.
 */
@Composable
private fun Info(
    themeApp: IUITheme,
    mapInfoData: LinkedHashMap<Int, String>,
    fogWiFiInfo: FogWiFiInfo,
    listDownUp: List<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        mapInfoData.entries.forEachIndexed { position, item ->
            val (textAlign, alignment) = when (position) {
                0 -> TextAlign.Start to Alignment.Start
                mapInfoData.entries.size - 1 -> TextAlign.End to Alignment.End
                else -> TextAlign.Center to Alignment.CenterHorizontally
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(2.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = alignment,
            ) {
                val title = item.key
                val description = item.value
                // Keys are string resource ids, so the WiFi entry is found by comparing with
                // R.string.mainscreen_info_wifi.
                val titleIsWiFi = title == R.string.mainscreen_info_wifi
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    if (titleIsWiFi) {
                        // onOff is a nullable flag: true, false and null each get their own icon,
                        // and null is shown as a status-bar signal icon.
                        val icon: ImageVector = when (fogWiFiInfo.onOff) {
                            true -> Icons.Filled.Wifi
                            false -> Icons.Filled.WifiOff
                            null -> Icons.Filled.SignalWifiStatusbarNull
                        }
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            tint = themeApp.actionBarDefaultIcon,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text(
                        text = if (titleIsWiFi) fogWiFiInfo.name else stringResource(title),
                        color = themeApp.actionBarDefaultTitle,
                        fontWeight = FontWeight.Bold,
                        textAlign = textAlign,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    if (titleIsWiFi) {
                        // The download arrow reads the first flag and the upload arrow the last.
                        // An empty list leaves both inactive, and a one-element list drives both
                        // from the same value.
                        DownUp(
                            themeApp = themeApp,
                            isDown = true,
                            listDownUp.firstOrNull() ?: false
                        )
                    }
                    Text(
                        text = description,
                        color = themeApp.actionBarDefaultSubtitle,
                        fontWeight = FontWeight.Bold,
                        textAlign = textAlign,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    if (titleIsWiFi) {
                        DownUp(
                            themeApp = themeApp,
                            isDown = false,
                            listDownUp.lastOrNull() ?: false
                        )
                    }

                }
            }
        }
    }
}

/**
 * Draws one traffic arrow, tinted bright when active and faded otherwise. The spacer goes on the
 * side facing the description text: after the down arrow, which precedes the text, and before the
 * up arrow, which follows it.
 */
@Composable
private fun DownUp(themeApp: IUITheme, isDown: Boolean, active: Boolean) {
    val tint = if (active) themeApp.windowBackgroundWhiteBlueHeader else themeApp.actionBarDefault.copy(alpha = 0.6f)
    if (isDown) {
        Icon(
            imageVector = Icons.Filled.KeyboardDoubleArrowDown,
            contentDescription = null,
            tint = tint,
        )
        Spacer(modifier = Modifier.width(8.dp))
    } else {
        Spacer(modifier = Modifier.width(8.dp))
        Icon(
            imageVector = Icons.Filled.KeyboardDoubleArrowUp,
            contentDescription = null,
            tint = tint,
        )
    }
}

/**
 * Draws a horizontal bar split into equal segments: the whole track in backgroundColor, then the
 * filled part in color on top. progress must lie in 0..1 and numberOfSegments must be positive, or
 * check throws IllegalStateException. The default background is the bar color at 25 percent alpha.
 */
@Composable
fun SegmentedProgressIndicator(
    progress: Float,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    backgroundColor: Color = color.copy(alpha = BackgroundOpacity),
    progressHeight: Dp = ProgressHeight,
    numberOfSegments: Int = NumberOfSegments,
    segmentGap: Dp = SegmentGap,
) {
    check(progress in 0f..1f) { "Invalid progress $progress" }
    check(numberOfSegments > 0) { "Number of segments must be greater than 0" }
    val segmentGapPx: Float
    val progressHeightPx: Float
    // Dimensions are converted to pixels with the current density before drawing, because
    // drawSegments works in pixels.
    with(LocalDensity.current) {
        segmentGapPx = segmentGap.toPx()
        progressHeightPx = progressHeight.toPx()
    }
    Canvas(
        modifier = modifier
            .progressSemantics(progress)
            .height(progressHeight),
    ) {
        // The background goes first with progress 1 so every segment is drawn, then the foreground
        // goes over it. Reversing the order would hide the progress.
        drawSegments(
            progress = 1.0f,
            color = backgroundColor,
            segmentHeight = progressHeightPx,
            segments = numberOfSegments,
            segmentGap = segmentGapPx
        )
        drawSegments(
            progress = progress,
            color = color,
            segmentHeight = progressHeightPx,
            segments = numberOfSegments,
            segmentGap = segmentGapPx
        )
    }
}

/**
 * Draws segments across the full width with fixed gaps and fills them from the layout start up to
 * the point that progress maps to. A gap counts only once progress has covered the whole segment
 * before it, so the fill ends inside a segment rather than in a gap. Right-to-left layouts mirror
 * the positions from the right edge.
 */
private fun DrawScope.drawSegments(
    progress: Float,
    color: Color,
    segmentHeight: Float,
    segments: Int,
    segmentGap: Float,
) {
    val segmentLane = size.width
    // The width left after the gaps is shared evenly: 300 px, 8 segments and an 8 px gap give (300
    // - 7 * 8) / 8 = 30.5 px per segment, and progressLane is 244 px of pure segment length.
    val segmentWidth = (segmentLane - (segments - 1) * segmentGap) / segments
    val progressLane = segmentWidth * segments
    val ltr = layoutDirection == LayoutDirection.Ltr
    val xProgress: Float
    val xOffset: Float
    if (ltr) {
        // The fill end is progress times the segment length plus one gap per completed segment. At
        // 0.6 that is 244 * 0.6 + 4 * 8 = 178.4, which fills four segments and 24.4 px of the
        // fifth's 30.5 px.
        xProgress = (progressLane * progress) + ((progress * segments).toInt() * segmentGap)
        xOffset = 0f
    } else {
        // RTL counts the same gaps and measures from the right edge. At 0.5 that gives
        // 300 - (122 + 4 * 8) = 146, so four segments are drawn from the right.
        xProgress = segmentLane - ((progressLane * progress) + ((progress * segments).toInt() * segmentGap))
        xOffset = segmentLane
    }
    // Each segment starts at index * (segmentWidth + gap), so with the numbers above the starts
    // are 0, 38.5, 77 px and so on.
    for (segmentIndex in 0 until segments) {
        val xSegment = segmentIndex * (segmentWidth + segmentGap)
        val xSegmentStart: Float
        val xSegmentEnd: Float
        if (ltr) {
            xSegmentStart = xOffset + xSegment
            // The end is clipped to xProgress, so a partly filled segment is drawn short.
            xSegmentEnd = (xSegmentStart + segmentWidth).coerceAtMost(xProgress)
        } else {
            // Mirrored case: the segment's end is measured from the right edge, and its start is
            // clipped up to xProgress.
            xSegmentEnd = segmentLane - xSegment
            xSegmentStart = (xSegmentEnd - segmentWidth).coerceAtLeast(xProgress)
        }
        // LTR draws a segment whose start is at or before xProgress, and RTL draws one whose right
        // end lies past it. At 0.5 (xProgress 154 in LTR, 146 in RTL), LTR segment 4 starts
        // exactly at 154 and gets a zero-width rect, while RTL segment 4 ends at 146 and is
        // skipped.
        val drawSegment = ltr && xSegment <= xProgress || !ltr && xSegmentEnd > xProgress
        if (drawSegment) {
            drawRect(
                color = color,
                topLeft = Offset(xSegmentStart, 0f),
                size = Size(xSegmentEnd - xSegmentStart, segmentHeight)
            )
        }
    }
}


/**
 * Strokes the createCornersPath result in red with a 10 px stroke. The box passed in runs from the
 * canvas origin to w - w / 1.6 (0.375 of the width) and 7/8 of the height, with a 12 dp radius and
 * a 40 dp length.
 */
@Composable
fun SpeedometerN(modifier: Modifier = Modifier, progress: Int) {
    val path by remember { mutableStateOf(Path()) }
    val pathMeasure by remember { mutableStateOf(PathMeasure()) }
    val path2 = remember {
        Path()
    }
    Box(modifier = Modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = modifier, onDraw = {
            val width = (size.width - (size.width / 1.6f))
            val height = (size.height - (size.height / 8f))
            val cornerRadius = 12.dp.toPx()
            val cornerLength = 40.dp.toPx()
            drawPath(
                path = createCornersPath(0f, 0f, width, height, cornerRadius, cornerLength),
                color = Color.Red,
                style = Stroke(width = 10f)
            )
        })

    }
}

/**
 * Builds a vertical run of 4 px tall round rects at x = left, stepping 20 px down from top +
 * cornerRadius / 2 while each top stays within bottom - cornerRadius / 2.
 */
private fun createCornersPath(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    cornerRadius: Float,
    cornerLength: Float
): Path {
    val path = Path()
    val x = cornerRadius / 2f
    var y: Float = top + x
    // With a 24 px radius, top 0 and bottom 200 px, y runs 12, 32, ..., 172, giving nine rects;
    // the next value, 192, exceeds 188 and ends the loop. If bottom - x is below top + x, the path
    // stays empty.
    while (y <= bottom - x) {
        path.addRoundRect(RoundRect(left, y, left, y + 4f))
        y += 20f
    }
    return path
}
