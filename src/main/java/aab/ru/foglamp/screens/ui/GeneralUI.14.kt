package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.screens.ui.themes.IUITheme
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun editTextLabel(
    data: GUITextFieldData,
    theme: IUITheme
) {
    val label = data.label
    Text(
        text = label,
        color = if (!data.isFocused) theme.windowBackgroundWhiteBlueHeader else theme.windowBackgroundWhiteHintText,
        style = MaterialTheme.typography.titleLarge
    )
}

@Composable
private fun editTextHint(
    data: GUITextFieldData,
    theme: IUITheme,
    isPasswordVisible: MutableState<Boolean>
) {
    val hint = data.hint
    Text(
        text = hint,
        color = if (hasEditTextError(
                isPasswordVisible
            )
        ) theme.dialogTextRed else theme.windowBackgroundWhiteHintText,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
private fun editTextErrorIcon(
    theme: IUITheme
) {
    Icon(
        imageVector = Icons.Filled.Error,
        contentDescription = null,
        tint = theme.dialogTextRed
    )
}

@Composable
private fun editTextClearButton(
    changeAction: (GUITextFieldData) -> Unit,
    data: GUITextFieldData,
    theme: IUITheme
) {
    // Keyed on changeAction and data so the click lambda copies the current data, not a stale one.
    IconButton(onClick = remember(changeAction, data) {
        {
            // The cursor goes back to 0 so it stays inside the now empty text.
            changeAction(data.copy(text = "", cursor = 0))
        }
    }) {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = null,
            tint = theme.actionBarDefaultIcon
        )
    }
}

private fun editTextOnValueChange(
    data: GUITextFieldData,
    cursor: MutableIntState,
    textFieldValue: MutableState<TextFieldValue>,
    fieldValue: TextFieldValue
) {
    // The cursor is recorded before the length check, so it is stored even when the edit below is
    // rejected.
    setEditTextCursor(cursor, fieldValue.selection.start)
    var value = fieldValue
    data.predicateFilter?.let { predicate ->
        // Strip the filtered characters from both ends of the input
        val text = value.text.trim(predicate)
        // An over-long edit is dropped, not truncated, and the field keeps its previous value. The
        // limit applies after trimming: with a predicate matching spaces and maxLength 3, " abc "
        // becomes "abc" and is accepted.
        if (text.length > data.maxLength)
            return
        value = value.copy(text = text)
    } ?: run {
        if (value.text.length > data.maxLength)
            return
    }

    // Reached only when the new text fits within maxLength.
    setEditTextFieldValue(textFieldValue, value)
}

private fun editTextOnFocus(
    changeAction: (GUITextFieldData) -> Unit,
    data: GUITextFieldData,
    textFieldValue: MutableState<TextFieldValue>,
    focusState: FocusState
) {
    // Only gaining focus reports back; losing focus sends nothing, so the focused flag is not
    // cleared here.
    if (focusState.isFocused)
        // Text and cursor come from the local field value, so edits typed since the last report
        // are handed to the owner here.
        changeAction(data.copy(
            text = editTextFieldValue(textFieldValue).text,
            cursor = editTextFieldValue(textFieldValue).selection.start,
            focused = focusState.isFocused
        ))
}

@Composable
@OptIn(ExperimentalFoundationApi::class)
private fun TrackSlider(
    themeApp: IUITheme,
    sliderState: SliderState,
    heightTrack: Dp = 32.dp,
    isDragging: Boolean,
    text: String
) {
    val cornerRadius = 8.dp
    val shape = RoundedCornerShape(cornerRadius)
    // Only the left corners are rounded, so the right edge of the fill is square against the
    // track.
    val shapeProgress = RoundedCornerShape(topStart = cornerRadius, bottomStart = cornerRadius)

    // Share of the slider range covered by the current value
    val remember = remember {
        derivedStateOf {
            // For a range of 0..100 and a value of 25, this gives 0.25.
            val coerceIn =
                ((sliderState.value - sliderState.valueRange.start) / (sliderState.valueRange.endInclusive - sliderState.valueRange.start))
            coerceIn
        }
    }
    val style = MaterialTheme.typography.labelLarge.copy(
        color = themeApp.actionBarDefaultTitle,
        fontWeight = FontWeight.Bold
    )
    Box(
        modifier = Modifier.fillMaxWidth()
            .border(
                BorderStroke(
                    1.dp,
                    themeApp.actionBarDefault.copy(alpha = .2f)
                ), shape
            )
            .background(themeApp.dialogLineProgressBackground, shape),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(sliderFraction(remember))
                .align(Alignment.CenterStart)
                .height(heightTrack)
                .background(
                    themeApp.dialogLineProgress,
                    shapeProgress
                )
        )
        // The label is hidden while the thumb is being dragged.
        if (!isDragging)
            Text(
                text,
                modifier = Modifier.align(Alignment.Center),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                style = style,
                maxLines = 1,
                textAlign = TextAlign.Center,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = MaterialTheme.typography.labelSmall.fontSize,
                    maxFontSize = (32.dp.value / 1.25).sp
                )
            )
    }
}
