/*
 * Provides Compose UI helpers: shimmer effects for a Modifier, a TextStyle and a Color, a suspend
 * capture of a Window into a Bitmap, LazyListState helpers that center an item and lock or unlock
 * user scrolling, and a fade-in wrapper. The shimmers use an infinite transition that either
 * slides a mirrored diagonal gradient or pulses between two colors. Both centering helpers center
 * the item along the width. They animate directly when the item is visible; otherwise they jump
 * near it first, then measure it again.
 */
package aab.ru.foglamp.screens.ui

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.text.TextStyle
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun Modifier.shimmerBackground(
    shape: Shape = RectangleShape,
    shimmerColors: List<Color> = listOf(
        Color.LightGray.copy(alpha = 0.9f),
        Color.LightGray.copy(alpha = 0.4f)
    )
): Modifier {

    // composed gives each modified element its own remembered transition, and reading the animated
    // value here recomposes it every frame.
    return composed {
        val transition = rememberInfiniteTransition()
        // The value sweeps from 0 to 400 px over 1500 ms, then restarts; at 200 the gradient runs
        // from (200,200) to (300,300), and Mirror repeats that 100 px band across the rest of the
        // shape.
        val translateAnimation = transition.animateFloat(
            initialValue = 0f,
            targetValue = 400f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1500, easing = LinearOutSlowInEasing),
                repeatMode = RepeatMode.Restart
            )
        )

        val brush = Brush.linearGradient(
            shimmerColors,
            start = Offset(translateAnimation.value, translateAnimation.value),
            end = Offset(translateAnimation.value + 100f, translateAnimation.value + 100f),
            tileMode = TileMode.Mirror
        )

        then(
            background(
                shape = shape,
                brush = brush
            )
        )
    }
}

@Composable
fun TextStyle.shimmerBackground(
    shimmerColors: List<Color> = listOf(
        Color.LightGray.copy(alpha = 0.9f),
        Color.LightGray.copy(alpha = 0.4f)
    )
): TextStyle {

    // Works like the Modifier version but moves linearly over 5000 ms, and the gradient is applied
    // as the text brush through copy.
    val transition = rememberInfiniteTransition()
    val translateAnimation = transition.animateFloat(
        initialValue = 0f,
        targetValue = 400f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 5000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        )
    )

    val brush = Brush.linearGradient(
        shimmerColors,
        start = Offset(translateAnimation.value, translateAnimation.value),
        end = Offset(translateAnimation.value + 100f, translateAnimation.value + 100f),
        tileMode = TileMode.Mirror
    )

    return copy(brush = brush)
}

@Composable
fun Color.shimmerBackground(
    shimmerColor: Color = Color.LightGray.copy(alpha = 0.9f)
): Color {
    // Fades from the receiver color to shimmerColor in 1000 ms, then back again, indefinitely.
    val transition = rememberInfiniteTransition()
    val colorAnim = transition.animateColor(
        initialValue = this,
        targetValue = shimmerColor,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000),
            repeatMode = RepeatMode.Reverse
        )
    )
    return colorAnim.value
}

suspend fun Window.drawToBitmap(
    config: Bitmap.Config = Bitmap.Config.ARGB_8888,
    timeoutInMs: Long = 1000L,
): Bitmap {
    // Starts as an error, so if the callback never reports SUCCESS, the check below throws.
    var success = PixelCopy.ERROR_UNKNOWN
    val latch = CountDownLatch(1)

    // The bitmap matches the decor view's size, so a window not yet laid out (width or height 0)
    // makes createBitmap throw.
    val destinationBitmap = Bitmap.createBitmap(
        decorView.width,
        decorView.height,
        config
    )
    // The callback runs on the main looper, which is why the wait below runs on the IO dispatcher
    // instead of blocking the thread that must deliver the result.
    PixelCopy.request(this, destinationBitmap, {
        success = it
        latch.countDown()
    }, Handler(Looper.getMainLooper()))

    var timeout = false
    withContext(Dispatchers.IO) {
        // An interrupted wait is swallowed here; timeout stays false, and the unchanged success
        // code then triggers the non-success exception.
        runCatching {
            timeout = !latch.await(timeoutInMs, TimeUnit.MILLISECONDS)
        }
    }
    if (timeout)
        throw IllegalStateException("Failed waiting for PixelCopy")
    if (success != PixelCopy.SUCCESS)
        throw IllegalStateException("Non success result: $success")
    return destinationBitmap
}

/**
 * Scrolls so that the item at [index] ends up centered in the viewport.
 */
suspend fun LazyListState.centerItem(index: Int) {
    // If the item is already visible, it is centered by animation and nothing else is done.
    if (locateTarget(index)) return
    val layoutInfo = layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    val center = visibleItems.getOrNull(visibleItems.size / 2)
    // Example: items 5..9 are visible, so the middle one is 7. For index 20 the list jumps to 16
    // so the target lands near the end; for index 3 it jumps to 3 directly.
    val targetIndex = if (index > (center?.index ?: -1)) index - visibleItems.size + 1 else index
    val boundIndex = targetIndex.coerceIn(0, layoutInfo.totalItemsCount)
    scrollToItem(boundIndex)
    locateTarget(index)
}

/**
 * Animate scroll to exact center
 */
private suspend fun LazyListState.locateTarget(index: Int): Boolean {
    val layoutInfo = layoutInfo
    val viewportWidth =
        layoutInfo.viewportSize.width - layoutInfo.beforeContentPadding - layoutInfo.afterContentPadding
    val item = layoutInfo.visibleItemsInfo.find { it.index == index } ?: return false
    // Example: a viewport of 1000 and an item of 200 give 400, so an item at offset 700 scrolls by
    // 300 and its middle lands at 500.
    val offsetToCenter = viewportWidth / 2f - item.size / 2f
    animateScrollBy(item.offset - offsetToCenter)
    delay(100)
    return true
}

/**
 * Animate scroll to center
 */
suspend fun LazyListState.animateScrollToItemCenter(index: Int) {
    // A negative scroll offset places the item's start that many pixels into the viewport. With a
    // 1000 px viewport and a 200 px item, -400 puts its start at 400.
    val offset = layoutInfo.resolveItemOffsetToCenter(index)
    if (offset != null) {
        animateScrollToItem(index, offset)
    } else {
        // An off-screen item has no size to measure, so the list first jumps to it. If it is still
        // not found afterwards, the list stays at that jump.
        scrollToItem(index)
        layoutInfo.resolveItemOffsetToCenter(index)?.let {
            animateScrollToItem(index, it)
        }
    }
}

private fun LazyListLayoutInfo.resolveItemOffsetToCenter(index: Int): Int? {
    val targetItem = visibleItemsInfo.find { it.index == index } ?: return null
    return -(viewportSize.width - beforeContentPadding - afterContentPadding - targetItem.size) / 2
}

/**
 * Disable scroll from a user input.
 */
fun LazyListState.disableScrolling(scope: CoroutineScope) {
    // Holding the scroll at PreventUserInput priority until cancellation blocks drags and flings
    // for as long as this coroutine lives.
    scope.launch {
        scroll(MutatePriority.PreventUserInput) {
            awaitCancellation()
        }
    }
}

/**
 * Enable scroll from a user input.
 */
fun LazyListState.enableScrolling(scope: CoroutineScope) {
    // A scroll at the same priority cancels the one held by disableScrolling, then ends at once,
    // which frees the list for user input again.
    scope.launch {
        scroll(MutatePriority.PreventUserInput) {
            // Do nothing
        }
    }
}

@Composable
fun <T> T.AnimationBox(
    enter: EnterTransition = fadeIn(
        animationSpec = tween(750)
    ),
    exit: ExitTransition = fadeOut(
        animationSpec = tween(750)
    ),
    content: @Composable (T) -> Unit
) {
    // A state that starts false with target true makes AnimatedVisibility play the enter
    // transition on first composition; remember keeps it from replaying on recomposition.
    val animation = remember {
        MutableTransitionState(false).apply {
            targetState = true
        }
    }
    AnimatedVisibility(
        visibleState = animation,
        enter = enter,
        exit = exit
    ) {
        content(this@AnimationBox)
    }
}
