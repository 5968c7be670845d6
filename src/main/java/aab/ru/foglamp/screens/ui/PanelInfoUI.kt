/*
 * Draws a rounded, bordered card that shows vehicle state from an Ecarx value beside a column of
 * labelled device values taken from a FogItem list. On the left, a row of icons shows the
 * day/night mode and an engine icon, whose tint follows whether the car is driving. Below them,
 * two steering-wheel icons rotate by animated angles derived from the wheel angle, and a text line
 * shows the angles. On the right, one label and value pair is drawn for each of four FogItemKey
 * entries, with values looked up in listData. Every input is read from the parameters on each
 * recomposition, and no state is kept apart from the two angle animations and the remembered click
 * objects.
 */
package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.R
import aab.ru.foglamp.models.FogItem
import aab.ru.foglamp.models.FogItemKey
import aab.ru.foglamp.models.ecarx.DayNightValue
import aab.ru.foglamp.models.ecarx.Ecarx
import aab.ru.foglamp.models.ecarx.SteeringWheelAngleValue
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun PanelInfo(
    themeApp: IUITheme = ThemeDefault(),
    listData: List<FogItem> = listOf(),
    ecarx: Ecarx = Ecarx()
) {
    // The tint for the engine and both steering-wheel icons is chosen from carDriving: the header
    // highlight colour when it is true, the subtitle colour when it is false.
    val (driveState, tintEcarx) = when (ecarx.carDriving) {
        true -> 1 to themeApp.windowBackgroundWhiteBlueHeader
        false -> 0 to themeApp.actionBarDefaultSubtitle
    }
    val sizeIco = 56.dp

    // LEFT and RIGHT both take carAngleDegree unchanged, so the sign comes from the degree value
    // itself. EMPTY falls back to 0, which puts the first wheel at 90 degrees and the second at 0.
    val carAngle = when (ecarx.carAngleValue) {
        SteeringWheelAngleValue.LEFT -> ecarx.carAngleDegree
        SteeringWheelAngleValue.RIGHT -> ecarx.carAngleDegree
        SteeringWheelAngleValue.EMPTY -> 0
    }

    // Signed angle shifted by a quarter turn and wrapped to 360 degrees
    val carAngleValue = (carAngle + 90) % 360f
    // The raw angle as a float, with no shift or wrap, drives the second wheel.
    val carAngleValueR = carAngle * 1f

    // Each new target is approached over 300 ms with LinearOutSlowInEasing, starting from the
    // value currently being shown.
    val angleCarR by animateFloatAsState(
        targetValue = carAngleValueR,
        animationSpec = tween(
            durationMillis = 300,
            easing = LinearOutSlowInEasing
        )
    )
    // Animates the quarter-turn wrapped angle, which keeps the sign of the shifted angle. For
    // example, 30 gives (30 + 90) % 360 = 120, -100 gives -10 % 360 = -10, and 300 gives 390 % 360 = 30.
    val angleCar by animateFloatAsState(
        targetValue = carAngleValue,
        animationSpec = tween(
            durationMillis = 300,
            easing = LinearOutSlowInEasing
        )
    )

    // DAY, NIGHT and UNKNOWN all use the highlight tint and differ only in the icon. EMPTY reuses
    // the combined day/night icon but greys it with the subtitle colour.
    val (iconDayNight, tintDayNight) = when (ecarx.carMode) {
        DayNightValue.DAY -> R.drawable.light_mode to themeApp.windowBackgroundWhiteBlueHeader
        DayNightValue.NIGHT -> R.drawable.dark_mode to themeApp.windowBackgroundWhiteBlueHeader
        DayNightValue.UNKNOWN -> R.drawable.dark_light_mode to themeApp.windowBackgroundWhiteBlueHeader
        DayNightValue.EMPTY -> R.drawable.dark_light_mode to themeApp.actionBarDefaultSubtitle
    }

    val shape = RoundedCornerShape(12.dp)
    val colors = CardDefaults.cardColors(
        containerColor = themeApp.dialogButtonSelector,
        contentColor = themeApp.windowBackgroundWhiteBlueHeader,
    )
    val border = BorderStroke(1.dp, themeApp.actionBarDefault)

    // The card is clickable only to show a bounded ripple in the dialogButton colour, and onClick
    // does nothing. The interaction source and ripple are remembered so they persist across
    // recompositions.
    val modifierCard = Modifier
        .fillMaxSize()
        .clip(shape)
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = remember { ripple(bounded = true, color = themeApp.dialogButton) },
            onClick = {}
        )

    Card(
        modifier = modifierCard,
        colors = colors,
        border = border,
    ) {
        // The left column takes weight 1f, so it gets whatever width is left after the 8 dp spacer
        // and the right column, which sizes to its content.
        Row(modifier = Modifier.fillMaxSize()) {

            val modifierLeftType = Modifier
                .fillMaxHeight()
                .weight(1f)
            Column(
                modifier = modifierLeftType,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val modifierCenter = Modifier.fillMaxWidth()
                Row(
                    modifier = modifierCenter,
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // mapOf keeps insertion order, so the day/night icon is drawn before the
                    // engine icon. Each drawable id is a key mapped to its tint.
                    mapOf(
                        iconDayNight to tintDayNight,
                        R.drawable.engine to tintEcarx
                    ).forEach { ico ->
                        val modifierIco = Modifier.size(sizeIco).padding(8.dp)
                        Icon(
                            painter = painterResource(id = ico.key),
                            contentDescription = null,
                            modifier = modifierIco,
                            tint = ico.value
                        )
                    }
                }
                // weight(1f) gives this column all the height left below the icon row, and the
                // wheels and text are centred in it.
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {

                        // Here the padding comes before the size, so each wheel is drawn at 112 dp
                        // inside a 128 dp slot.
                        Icon(
                            painter = painterResource(id = R.drawable.steering_wheel),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(8.dp)
                                .size(sizeIco * 2)
                                .graphicsLayer {
                                    // The rotation is applied in the graphics layer at draw time,
                                    // so it turns the icon without changing its layout bounds.
                                    rotationZ = angleCar
                                },
                            tint = tintEcarx
                        )

                        Icon(
                            painter = painterResource(id = R.drawable.steering_wheel),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(8.dp)
                                .size(sizeIco * 2)
                                .graphicsLayer {
                                    rotationZ = angleCarR
                                },
                            tint = tintEcarx
                        )
                    }

                    // Shows the raw angle next to the current animated value of the first wheel,
                    // so the second number moves during the 300 ms tween.
                    Text(
                        text = "TEST: $carAngle :: $angleCar",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = themeApp.actionBarDefaultTitle,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Start,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }

            Spacer(Modifier.width(8.dp))

            // This column sizes to its widest label or value and has 8 dp padding on every side.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .wrapContentWidth()
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // The map's insertion order sets the display order, and it also makes FreeStatus
                // the last entry, which gets the three-part format.
                val labels = mapOf(
                    FogItemKey.SerialNumber to R.string.mainscreen_info_serialnumber,
                    FogItemKey.Version to R.string.mainscreen_info_version,
                    FogItemKey.IpDetected to R.string.mainscreen_info_ipv4,
                    FogItemKey.FreeStatus to R.string.mainscreen_info_free_status
                )

                // Each entry has weight 1f, so the four entries share the column height equally.
                labels.entries.forEachIndexed { index, label ->
                    val modifierText = Modifier.weight(1f).padding(2.dp)
                    Column(
                        modifier = modifierText,
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start,
                    ) {

                        val itemKey = label.key
                        Text(
                            text = stringResource(id = label.value),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = themeApp.actionBarDefaultTitle,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Start,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Only the last entry, at index 3 of 4, gets the three-placeholder format,
                        // and every other key gets a single one. The format string is passed to
                        // FogItem.getValue.
                        val format = if (index != labels.size - 1)
                            "%s"
                        else
                            "%s | %s | %s"

                        // Only the first item with a matching key is used. When no item matches,
                        // or getValue yields null, an empty string is shown and the label stays
                        // visible.
                        val itemValue = listData.firstOrNull { item ->
                            item.fogItemKey == itemKey
                        }?.getValue(format) ?: ""
                        Text(
                            text = itemValue,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = themeApp.actionBarDefaultSubtitle,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Start,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }
    }
}
