/*
 * Draws a bottom navigation bar whose selected item is marked by a circle floating over a notch
 * cut into the bar. The Row reports its measured size through onPlaced, which yields the
 * half-width of one item; the selected index then gives a target center x. One transition drives
 * both the notch offset, which is fed to BarShape and used as the bar's clip, and the circle
 * offset, with the same spring. The selected item's own icon fades out while the circle shows that
 * icon, so the icon seems to move into the circle.
 */
package aab.ru.foglamp.screens.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntOffset
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * Draws a filled disc of diameter radius * 2 with the button's icon centered in it.
 * AnimatedContent animates the icon whenever the selected button changes. When icon is null the
 * disc is drawn empty.
 */
@Composable
private fun Circle(
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    radius: Dp,
    button: ButtonData,
    iconColor: Color
) {
    Box(
        modifier = modifier
            .size(radius * 2f)
            .clip(shape = CircleShape)
            .background(color = color),
        contentAlignment = Alignment.Center
    ) {
        if (button.icon != null) {
            AnimatedContent(
                targetState = button.icon,
                label = "Bottom bar circle icon"
            ) { targetIcon ->
                Icon(
                    imageVector = targetIcon,
                    contentDescription = button.text,
                    tint = iconColor
                )
            }
        }
    }
}

/**
 * Returns null when isNull is true, otherwise hands back the given composable unchanged.
 */
@Composable
private fun checkNullCompose(
    isNull: Boolean,
    compose: @Composable (() -> Unit)?
): @Composable (() -> Unit)? {
    if (isNull) return null
    return compose
}

@Composable
fun AnimatedNavigationBar(
    buttons: List<ButtonData> = listOf(
        ButtonData(text = "Home", icon = Icons.Default.Home),
        ButtonData(text = "History", icon = Icons.Default.DateRange),
        ButtonData(text = "Profile", icon = Icons.Default.Person),
        ButtonData(text = "Calendar", icon = Icons.Default.DateRange),
        ButtonData(text = "Settings", icon = Icons.Default.Settings),
    ),
    barColor: Color = Color.White,
    circleColor: Color = Color.White,
    selectedColor: Color = Color.Blue,
    unselectedColor: Color = Color.Blue
) {
    // Kept with rememberSaveable so the selection survives recreation, while barSize below starts
    // again at zero.
    var selectedIndex: Int by rememberSaveable { mutableIntStateOf(0) }
    var barSize by remember { mutableStateOf(IntSize.Zero) }
    // Each item is treated as barSize.width / buttons.size wide, and this is half of that. For
    // example, 1000 px and 5 buttons give 100 px. Before the Row is first placed the width is 0,
    // so this is 0.
    val halfItemWidth = remember(barSize) {
        barSize.width.toFloat() / (buttons.size * 2)
    }
    // Horizontal center of the selected item
    val targetX = remember(selectedIndex, halfItemWidth) {
        // Center of item i is halfItemWidth * (2i + 1), assuming equal-width items. For example,
        // index 2 with a half-width of 100 gives 500 px.
        halfItemWidth + selectedIndex * 2 * halfItemWidth
    }
    val circleRadius = 26.dp
    val circleRadiusPx = with(LocalDensity.current) { circleRadius.toPx().toInt() }



    val transition = updateTransition(targetState = targetX, label = "offset transition")
    val spec = spring<Float>(
        dampingRatio = .5f,
        stiffness = 50f,
    )
    // Snaps when starting from 0f, which is the target before the bar is measured. Without this
    // the first layout would spring the notch in from the left edge. Once the bar is measured, no
    // target is 0, because even index 0 sits at halfItemWidth.
    val cutOutOffset by transition.animateFloat(
        transitionSpec = { if(initialState == 0f) { snap() } else spec },
        label = "cutout offset"
    ) {
        it
    }
    // The spring is rebuilt here because spec is typed for Float and cannot animate an IntOffset.
    val circleOffset by transition.animateIntOffset(
        transitionSpec = {
            if (initialState == 0f) snap() else spring(
                dampingRatio = spec.dampingRatio, stiffness = spec.stiffness
            )
        },
        label = "circle offset"
    ) {
        // Moves the circle left by its radius so its center lands on the target x. For example, x
        // 500 with radius 78 px gives IntOffset(422, -78). The negative y cancels part of the top
        // padding below.
        IntOffset(x = it.toInt() - circleRadiusPx, y = -circleRadiusPx)
    }

    // A new BarShape is built on every animation frame as cutOutOffset changes. This is how the
    // clipped outline follows the moving notch.
    val barShape = remember(cutOutOffset) {
        BarShape(
            offset = cutOutOffset,
            circleRadius = circleRadius,
            cornerRadius = 18.dp,
        )
    }
    // The outer background is fixed to Color.Blue and does not depend on barColor.
    Box(
        modifier = Modifier
            .background(color = Color.Blue)
            .fillMaxHeight()
            .padding(20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Declared before the Row, but zIndex 1 draws it on top of the bar.
        Circle(
            modifier = Modifier
                .padding(top = circleRadius + 18.dp)
                .offset { circleOffset }
                .zIndex(1f),
            color = circleColor,
            radius = circleRadius,
            button = buttons[selectedIndex],
            iconColor = selectedColor
        )
        Row(
            modifier = Modifier
                .onPlaced {
                    // Setting barSize triggers recomposition and recomputes halfItemWidth.
                    barSize = it.size
                }
                .graphicsLayer {
                    // With clip on, both the bar's background and its items are cut to BarShape,
                    // which opens the notch under the circle.
                    shape = barShape
                    clip = true
                }
                .fillMaxWidth()
                .fillMaxHeight(1f)
                .background(color = barColor),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            buttons.forEachIndexed { index, data ->
                val isSelected = index == selectedIndex
                // selectedIndicatorColor is transparent so the circle stands in for the default
                // indicator. Every ButtonData passed here needs a non-null icon and text, or the
                // !! calls throw.
                NavigationBarItem(
                    selected = isSelected,
                    onClick = {
                        selectedIndex = index
                    },
                    icon = {
                        val iconAlpha by animateFloatAsState(
                            targetValue = if(isSelected) 0f else 1f,
                            label = "Navbar item icon"
                        )
                        Icon(
                            imageVector = data.icon!!,
                            contentDescription = data.text,
                            modifier = Modifier.alpha(iconAlpha)
                        )
                    },
                    modifier = Modifier
                        .padding(top = circleRadius),
                    enabled = true,
                    label = {
                        Text(text = data.text!!)
                    },
                    alwaysShowLabel = false,
                    colors = NavigationBarItemDefaults.colors().copy(
                        selectedIconColor = selectedColor,
                        selectedTextColor = selectedColor,
                        selectedIndicatorColor = Color.Transparent,
                        unselectedIconColor = unselectedColor,
                        unselectedTextColor = unselectedColor
                    )
                )
            }
        }
    }

}
