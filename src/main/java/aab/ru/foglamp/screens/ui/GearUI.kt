/*
 * Draws a pill-shaped segmented selector whose highlighted background slides between equal-width
 * options while the option texts blend between two colors. MultiSelector checks its inputs, then a
 * LaunchedEffect passes the chosen index to a MultiSelectorState, which runs three Animatable
 * animations: one for the index and one for each side's corner rounding. A custom MeasurePolicy
 * reads the animated index while placing children to offset the background. Text colors and corner
 * percentages are read during composition. A click only reports the tapped option through
 * onOptionSelect; the highlight moves once the caller passes that option back as selectedOption,
 * as the preview does with local state.
 */
package aab.ru.foglamp.screens.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * One duration shared by the index animation and both corner animations, so they start and finish
 * together.
 */
private const val AnimationDurationMillis = 500
/**
 * A custom multi selector that allows the user to choose between multiple [options]
 *
 * @param options The options to display. A minimum of 2 must be provided.
 * @param selectedOption [String] The selected option. Must be one of the [options].
 * @param onOptionSelect (String) -> Unit A callback to inform the caller when a new option has been selected.
 * @param modifier [Modifier] modifier to be applied to the layout
 * @param selectedColor The color for the text of the selected option
 * @param unselectedcolor The color for the text of unselected options
 * @param state [MultiSelectorState] The state of the composable.
 */
@Composable
fun MultiSelector(
    options: List<String>,
    selectedOption: String,
    onOptionSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    selectedColor: Color = MaterialTheme.colorScheme.onPrimary,
    unselectedcolor: Color = MaterialTheme.colorScheme.onSurface,
    state: MultiSelectorState = rememberMultiSelectorState(
        options = options,
        selectedOption = selectedOption,
        selectedColor = selectedColor,
        unSelectedColor = unselectedcolor
    ),
) {
    // Both checks throw IllegalArgumentException during composition rather than drawing a broken
    // selector.
    require(options.size >= 2) { "This composable requires at least 2 options" }
    require(selectedOption in options) { "Invalid selected option [$selectedOption]" }


    // Restarts whenever options or selectedOption change. On first composition the state already
    // starts at this index, so nothing visibly moves.
    LaunchedEffect(options, selectedOption) {
        state.selectOption(
            this,
            index = options.indexOf(selectedOption),
        )
    }

    // Every option gets an equal share of the width; the background sits under the selected one.
    val measurePolicy = remember(options, state) {
        // state.selectedIndex is read only inside the placement block, so each animation frame
        // re-places the children without remeasuring them.
        MeasurePolicy { measurables, constraints ->
            val itemWidth = constraints.maxWidth / options.size
            // itemWidth uses integer division. For example, a maxWidth of 1000 px with 3 options
            // gives 333 px each, leaving 1 px unused at the end. The height always equals
            // maxHeight, so the caller's modifier decides the height.
            val itemConstraints = Constraints.fixed(
                width = itemWidth,
                height = constraints.maxHeight,
            )

            // Options are measured in the order they are emitted, which is the order of options,
            // so the list index matches the option index.
            val itemPlaceables = measurables
                .filter { it.layoutId == MultiSelectorOption.Option }
                .map { it.measure(itemConstraints) }

            // first() throws if no Background child exists; the content block always emits exactly
            // one.
            val selectedBackgroundPlaceable =
                measurables.first { it.layoutId == MultiSelectorOption.Background }
                    .measure(itemConstraints)

            layout(
                width = constraints.maxWidth,
                height = constraints.maxHeight,
            ) {
                // The background is placed before the options so it is drawn beneath their texts.
                // Its x follows the fractional index. For example, an index of 1.5 with itemWidth
                // 250 gives 375, halfway between the second and third option.
                selectedBackgroundPlaceable.placeRelative(
                    x = (state.selectedIndex * itemWidth).toInt(),
                    y = 0,
                )
                // placeRelative mirrors these positions in right-to-left layouts.
                itemPlaceables.forEachIndexed { index, placeable ->
                    placeable.placeRelative(
                        x = index * itemWidth,
                        y = 0,
                    )
                }
            }
        }
    }
    // The colors are rebuilt from the animated index on every read, so reading them here
    // recomposes the texts on each frame.
    val textColors = state.textColors

    // The outer 50% rounding makes a pill shape. The background's own corners animate so its outer
    // side matches the pill at either end.
    Layout(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.surface),
        content = {
                options.forEachIndexed { index, option ->
                    Box(
                        modifier = Modifier
                            .layoutId(MultiSelectorOption.Option)
                            .clickable { onOptionSelect(option) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // A single line with an ellipsis keeps long labels from pushing outside
                        // their fixed-width cell.
                        Text(
                            modifier = Modifier.padding(horizontal = 4.dp),
                            text = option,
                            color = textColors[index],
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyLarge,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .layoutId(MultiSelectorOption.Background)
                        .clip(
                            RoundedCornerShape(
                                topStartPercent = state.startCornerPercent,
                                topEndPercent = state.endCornerPercent,
                                bottomStartPercent = state.startCornerPercent,
                                bottomEndPercent = state.endCornerPercent
                            )
                        )
                        .background(MaterialTheme.colorScheme.primary),
                )
            },
        measurePolicy = measurePolicy,
    )
}
// Animates the selection and the corner rounding of the background towards the chosen option.
class MultiSelectorStateImpl(
    options: List<String>,
    selectedOption: String,
    private val selectedColor: Color,
    private val unSelectedColor: Color,
) : MultiSelectorState {
    private val numOptions = options.size
    private val animatedIndex = Animatable(options.indexOf(selectedOption).toFloat())
    /**
     * A selected first option gets 50% rounding to match the pill's start edge; any inner position
     * gets 15%. animatedEnd applies the same rule to the last option.
     */
    private val animatedStart = Animatable(if (options.first() == selectedOption) 50f else 15f)
    private val animatedEnd = Animatable(if (options.last() == selectedOption) 50f else 15f)
    private val animationSpec = tween<Float>(AnimationDurationMillis, easing = FastOutSlowInEasing)

    /**
     * The text colors are built from this value. For example, 1.25 puts option 1 at 0.75 and
     * option 2 at 0.25 of the way to the selected color; any option a full step or more away stays
     * unselected.
     */
    override val selectedIndex: Float get() = animatedIndex.value
    /**
     * toInt truncates, so 32.7 percent becomes 32.
     */
    override val startCornerPercent: Int get() = animatedStart.value.toInt()
    override val endCornerPercent: Int get() = animatedEnd.value.toInt()
    // A text turns from the unselected to the selected color as the selection nears its index.
    override val textColors: List<Color>
        get() = List(numOptions) { index ->
            lerp(unSelectedColor, selectedColor, 1f - abs(selectedIndex - index).coerceAtMost(1f))
        }

    /**
     * Each value animates in its own coroutine, so all three run at once. Calling this again
     * mid-animation makes each Animatable continue from its current value toward the new target.
     */
    override fun selectOption(scope: CoroutineScope, index: Int) {
        scope.launch { animatedIndex.animateTo(index.toFloat(), animationSpec) }
        scope.launch { animatedStart.animateTo(if (index == 0) 50f else 15f, animationSpec) }
        scope.launch { animatedEnd.animateTo(if (index == numOptions - 1) 50f else 15f, animationSpec) }
    }
}

/**
 * remember has no keys, so the options and colors given at first composition stay in the state for
 * as long as it is remembered.
 */
@Composable
fun rememberMultiSelectorState(options: List<String>,selectedOption: String,selectedColor: Color,unSelectedColor: Color) =
    remember { MultiSelectorStateImpl(
            options,
            selectedOption,
            selectedColor,
            unSelectedColor
        )
    }
@Composable
fun PreviewMultiSelector(){
    // Holds the selection in local state and writes each tapped option back, closing the loop that
    // MultiSelector needs to move its highlight.
    Surface(
        color = MaterialTheme.colorScheme.background
    ) {
        // Produces "Option 0" through "Option 3".
        val options = List(4) { "Option $it" }
        var selectedOption by remember { mutableStateOf(options.first()) }
        MultiSelector(
            options = options,
            selectedOption = selectedOption,
            onOptionSelect = { selectedOption = it },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        )
    }
}
