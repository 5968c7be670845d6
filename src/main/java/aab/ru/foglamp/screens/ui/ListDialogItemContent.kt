/*
 * Renders one lazy-list row by position: the row's pair comes from items, a divider goes before
 * position 0 and after the position equal to listData.lastIndex, and a transparent clickable card
 * wraps the row. Every row shares selectedIndexState, and a click writes to it, storing a position
 * in single mode or toggling a bit in multi mode. The private card body reads that same state to
 * choose between a one-element set and an empty set for ListDialogContent.
 */
package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.screens.ui.themes.IUITheme
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.math.BigInteger

// One entry of the list dialog: a clickable card, with a divider above the first entry and below the last one.
class ListDialogItemContent(
    private val items: List<Pair<Int, *>>,
    private val theme: IUITheme,
    private val shape: RoundedCornerShape,
    private val selectedIndexState: MutableState<BigInteger>,
    private val isSingle: Boolean,
    private val listData: List<*>
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items; after this, item.first
        // rather than index drives selection and dividers.
        val item = items[index]

        // The top divider checks the stored position, not the lazy index, so it follows whichever
        // row carries position 0.
        if (item.first == 0)
            ListDialogHorizontalDivider(theme, 0.dp, 4.dp)

        Card(
            modifier = Modifier
                .height(96.dp)
                .fillMaxWidth()
                .clip(shape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = remember {
                        // Remembered without keys, so the ripple keeps the theme.dialogButton
                        // color read at first composition.
                        ripple(
                            bounded = true,
                            color = theme.dialogButton
                        )
                    },
                    enabled = true,
                    onClick = remember(selectedIndexState, isSingle, item) {
                        {
                            // Single mode replaces the stored value, so at most one position
                            // matches, and clicking the selected entry again keeps it selected.
                            if (isSingle) {
                                // An entry with position 3 stores BigInteger 3, and every other
                                // row's equality check then fails.
                                selectedIndexState.value = item.first.toBigInteger()
                            } else {
                                // Multi mode stores a bitmask with a bit for every position, and
                                // flipBit toggles this entry's bit: 0b101 with position 1 becomes
                                // 0b111, and clicking again restores 0b101.
                                selectedIndexState.value = selectedIndexState.value.flipBit(item.first)
                            }
                        }
                    }
                ),
            shape = shape,
            colors = CardDefaults.cardColors(
                containerColor = Color.Transparent,
                contentColor = theme.windowBackgroundWhiteBlueHeader,
                disabledContentColor = theme.checkboxSquareDisabled,
                disabledContainerColor = theme.checkboxSquareDisabled
            ),
            border = BorderStroke(width = 0.dp, color = Color.Transparent)
        ) {
            // The card body gets the state object itself, so each click recomposes it with the new
            // selection.
            ListDialogCardContent(
                isSingle = isSingle,
                item = item,
                selectedIndex = selectedIndexState,
                theme = theme
            )
        }
        // For a listData of five elements, lastIndex is 4, so the divider follows position 4; an
        // empty listData gives -1.
        if (item.first == listData.lastIndex) {
            ListDialogHorizontalDivider(theme, 4.dp)
        }

    }

}

// Card body: the row of ListDialogContent, selected by position (single) or by bit (multi).
@Composable
private fun ColumnScope.ListDialogCardContent(
    isSingle: Boolean,
    item: Pair<Int, *>,
    selectedIndex: MutableState<BigInteger>,
    theme: IUITheme
) {
    // With multi value 0b101, positions 0 and 2 are selected; testBit throws ArithmeticException
    // for a negative position.
    val isSelected = if (isSingle) selectedIndex.value == item.first.toBigInteger() else selectedIndex.value.testBit(item.first)
    // A null second becomes the string "null"; the set is rebuilt whenever isSelected changes.
    ListDialogContent(isSingle, Pair(item.first, item.second.toString()), theme,
        remember(isSelected) { mutableStateOf(if (isSelected) setOf(item.first) else emptySet()) })
}
