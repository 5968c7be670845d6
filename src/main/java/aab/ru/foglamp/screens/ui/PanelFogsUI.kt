/*
 * Draws a clickable card with two fog lamp icons whose tints follow the relay states, and whose
 * background and border change when both relays are on. Clicks are accepted only while isActive is
 * true, and each click sends PanelTypeCar.PanelFogs to onButtonClick. All displayed state comes
 * from the parameters. The composable keeps only a remembered interaction source, ripple and click
 * lambda across recompositions.
 */
package aab.ru.foglamp.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ripple
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import aab.ru.foglamp.R
import aab.ru.foglamp.models.PanelTypeCar
import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.models.ecarx.Ecarx
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.receivers.EcarxKeyInfo
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault

@Composable
fun PanelFogs(
    preferences: UserPreferences? = null,
    theme: IUITheme = ThemeDefault(),
    lamp: FogLamp = FogLamp(),
    ecarx: Ecarx = Ecarx(),
    info: EcarxKeyInfo = EcarxKeyInfo(),
    onButtonClick: (Any) -> Unit = {}
) {

    // Tint lookup keyed by whether a lamp counts as lit: lit lamps use fogOnColor, unlit ones use
    // actionBarDefaultSubtitle.
    val colors = mapOf(true to theme.fogOnColor, false to theme.actionBarDefaultSubtitle)


    // The order matters: index 0 is the left relay and index 1 the right, and the icon loop
    // mirrors odd indexes, so the right lamp is drawn flipped.
    val relayStates =
        listOf(lamp.stateRelayLeft, lamp.stateRelayRight)
    val isOnBoth = lamp.stateRelayBoth
    val carDriving = ecarx.carDriving
    // When preferences is null, the raw carDriving flag alone decides whether the panel is active.
    val isActive = preferences?.checkEcarxCarDriving(carDriving) ?: carDriving


    val shapeCard = RoundedCornerShape(12.dp)
    // When both relays are on, the header color at 45% alpha and a 2dp border are used; otherwise
    // the action bar color at 75% alpha and a 1dp border.
    val (colorBg, border) = when (isOnBoth) {
        true -> Pair(
            theme.windowBackgroundWhiteBlueHeader.copy(alpha = 0.45f),
            BorderStroke(
                2.dp, theme.windowBackgroundWhiteBlueHeader
            )
        )

        false -> Pair(
            theme.actionBarDefault.copy(alpha = 0.75f),
            BorderStroke(1.dp, theme.actionBarDefault)
        )
    }
    // The gradient puts colorBg between two faint dialogButton stops while active, and is a flat
    // disabled color while inactive.
    val colorBgHead = Brush.verticalGradient(
        colors = if (isActive)
            listOf(
                theme.dialogButton.copy(alpha = 0.25f),
                colorBg,
                theme.dialogButton.copy(alpha = 0.25f)
            )
        else listOf(
            theme.checkboxSquareDisabled,
            theme.checkboxSquareDisabled,
            theme.checkboxSquareDisabled
        )
    )
    val modifier = Modifier
        .fillMaxSize()
        .clip(shapeCard)


    // These are remembered so that the ripple and press state are not recreated on every
    // recomposition.
    val source = remember { MutableInteractionSource() }
    val indication = remember { ripple(bounded = true, color = theme.dialogButton) }
    // With enabled tied to isActive, taps on an inactive panel produce no ripple and no callback.
    // The click lambda is rebuilt only when onButtonClick changes.
    val modifierCard = modifier.clickable(
        interactionSource = source,
        indication = indication,
        enabled = isActive,
        onClick = remember(onButtonClick) { { onButtonClick(PanelTypeCar.PanelFogs) } },
    )


    Card(
        modifier = modifierCard,
        colors = CardDefaults.cardColors(
            containerColor = theme.dialogButtonSelector,
            contentColor = theme.windowBackgroundWhiteBlueHeader,
            disabledContainerColor = theme.checkboxSquareDisabled,
            disabledContentColor = theme.checkboxSquareDisabled
        ),

        border = border
    ) {
        // The Row is the card's only child, so its weight lets it take the card's available
        // height.
        Row(
            Modifier
                .fillMaxWidth()
                .background(colorBgHead)
                .weight(0.8f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // The tint uses isOn || isOnBoth, so with the left relay off but both relays on, the
            // left icon still gets fogOnColor.
            relayStates.forEachIndexed { index, isOn ->

                Icon(
                    painterResource(R.drawable.front_fog_lamp),
                    null,
                    modifier = Modifier
                        .size(196.dp)
                        .padding(4.dp)
                        // every second lamp icon is mirrored horizontally
                        .graphicsLayer(scaleX = if (index % 2 == 0) 1f else -1f),
                    tint = colors[isOn || isOnBoth] ?: theme.actionBarDefaultIcon
                )
            }
        }
    }
}
