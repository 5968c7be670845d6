/*
 * Draws one option row of a list dialog: a radio button when isSingled is true, otherwise a
 * checkbox, followed by the option's label. The control is shown as checked when the option's
 * number (item.first) is in setSelectedIndex, so it mirrors the shared selection state. Both
 * controls get a null click handler, so they never change the selection themselves; updates such
 * as ListDialogToggleAction write to the same state, and the row redraws on recomposition.
 */
package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.screens.ui.themes.IUITheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ListDialogContent(
    isSingled: Boolean,
    item: Pair<Int, String>,
    themeApp: IUITheme,
    setSelectedIndex: MutableState<Set<Int>>
) {
    // The row fills all available size and centers the control and label vertically.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // In multi-select mode the checkbox uses the theme's header color, at half alpha when
        // unchecked, with a transparent box fill and the disabled square color for every disabled
        // state.
        if (!isSingled) {
            // A null onCheckedChange leaves the checkbox with no click handling of its own; its
            // checked state is re-read from setSelectedIndex on each recomposition.
            Checkbox(checked = setSelectedIndex.value.contains(item.first),
                onCheckedChange = null,
                modifier = Modifier.padding(12.dp),
                colors = CheckboxDefaults.colors().copy(
                    checkedCheckmarkColor = themeApp.windowBackgroundWhiteBlueHeader,
                    uncheckedCheckmarkColor = themeApp.windowBackgroundWhiteBlueHeader.copy(alpha = 0.5f),
                    checkedBoxColor = Color.Transparent,
                    uncheckedBoxColor = Color.Transparent,
                    disabledCheckedBoxColor = themeApp.checkboxSquareDisabled,
                    disabledUncheckedBoxColor = themeApp.checkboxSquareDisabled,
                    disabledIndeterminateBoxColor = themeApp.checkboxSquareDisabled,
                    checkedBorderColor = themeApp.windowBackgroundWhiteBlueHeader,
                    uncheckedBorderColor = themeApp.windowBackgroundWhiteBlueHeader.copy(alpha = 0.5f),
                    disabledBorderColor = themeApp.checkboxSquareDisabled,
                    disabledUncheckedBorderColor = themeApp.checkboxSquareDisabled,
                    disabledIndeterminateBorderColor = themeApp.checkboxSquareDisabled
                ))
        } else RadioButton(
            selected = setSelectedIndex.value.contains(item.first),
            onClick = null,
            modifier = Modifier.padding(12.dp),
            colors = RadioButtonDefaults.colors().copy(
                selectedColor = themeApp.windowBackgroundWhiteBlueHeader,
                unselectedColor = themeApp.windowBackgroundWhiteBlueHeader.copy(alpha = 0.5f),
                disabledSelectedColor = themeApp.checkboxSquareDisabled,
                disabledUnselectedColor = themeApp.checkboxSquareDisabled,
            )
        )
        // The label uses the theme's dialog text color and is cut with an ellipsis when it
        // overflows its space.
        Text(
            text = item.second,
            color = themeApp.dialogTextBlack,
            style = MaterialTheme.typography.headlineMedium,
            overflow = TextOverflow.Ellipsis
        )
    }
}
