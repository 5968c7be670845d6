package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp

/**
 * State lives in data. The caller must feed each onChange result back in as data, or focus and
 * clearing have no effect.
 */
@Composable
fun EditText(
    themeApp: IUITheme = ThemeDefault(),
    modifier: Modifier,
    data: GUITextFieldData,
    onChange: (GUITextFieldData) -> Unit
) {
    val interaction = remember { MutableInteractionSource() }
    val focusReq = remember { FocusRequester() }

    // Not keyed on data, so the caret survives those rebuilds. It starts at the end of the text:
    // for "abc" it is 3.
    var cursorPosition by rememberSaveable { mutableIntStateOf(data.value.length) }

    // Keyed on data, so any new data from the caller, even a focus-only change, rebuilds the field
    // from data.value, with the caret at the separately saved cursorPosition.
    var textFieldValue by rememberSaveable(data, stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(data.value, TextRange(cursorPosition)))
    }
    var isErrorFilter by rememberSaveable { mutableStateOf(
        false
    ) }

    // On every text change: report it while focused, then re-run the error filter
    LaunchedEffect(textFieldValue.text) {
        // Reports only while data says the field is focused, so the first composition of an
        // unfocused field sends nothing back.
        if (data.isFocused) {
            onChange(
                data.copy(
                    value = textFieldValue.text,
                    cursorPosition = cursorPosition,
                    isFocused = true
                )
            )
        }
        // With no filter set, the text never counts as an error.
        isErrorFilter = data.checkErrorFilter?.invoke(textFieldValue.text) ?: false
    }

    val label: (@Composable (() -> Unit))? = createNullOrComposable(data.label.isEmpty()) {
        FFText(
            text = data.label,
            font = Fonts.Sof14050017,
            color = themeApp.font1_defaultDark,
            maxLines = 1,
            lineHeight = TextUnit(value = 12f, type = TextUnitType.Sp)
        )
    }

    val supportingText: (@Composable (() -> Unit))? = createNullOrComposable(data.hint.isEmpty()) {
        FFText(
            modifier = if (!isErrorFilter) Modifier.padding(top = 7.dp) else Modifier,
            text = data.hint,
            font = Fonts.Sof12400016,
            color = themeApp.dialogTextRed,
            maxLines = 1,
            lineHeight = TextUnit(value = 12f, type = TextUnitType.Sp)
        )
    }

    // The error icon is passed with !isErrorFilter, so it tracks the filter result from the effect
    // above.
    val leadingIcon: (@Composable (() -> Unit))? = createNullOrComposable(!isErrorFilter) {
        Icon(
            modifier = Modifier.size(dimensionResource(DR.dimen.size6)),
            painter = painterResource(
                id = DR.drawable.error
            ),
            contentDescription = "error",
            tint = themeApp.dialogTextRed
        )
    }

    // The clear icon is passed with !data.isFocused, so it follows the caller's focus flag, not
    // the live focus state.
    val trailingIcon: (@Composable (() -> Unit))? = createNullOrComposable(!data.isFocused) {
        Icon(
            modifier = Modifier
                .size(dimensionResource(DR.dimen.size4))
                .clickable {
                    // The field empties only when the caller passes back data with the empty
                    // value, which rebuilds textFieldValue. The copy keeps the old cursorPosition
                    // and focus flag.
                    onChange(data.copy(value = ""))
                },
            painter = painterResource(
                id = DR.drawable.info
            ),
            contentDescription = "info",
            tint =  themeApp.dialogTextRed
        )
    }

    // Every focus gain or loss is reported with the current text and caret, which triggers the
    // rebuild described above.
    TextField(
        modifier = modifier.focusRequester(focusReq).onFocusChanged { focusState ->
            onChange(
                data.copy(
                    value = textFieldValue.text,
                    cursorPosition = textFieldValue.selection.start,
                    isFocused = focusState.isFocused
                )
            )
        },
        value = textFieldValue,
        onValueChange = { newValue ->
            textFieldValue = newValue
            cursorPosition = newValue.selection.start
        },
        enabled = data.visible ,
        readOnly = data.readOnly,
        textStyle = MaterialTheme.typography.headlineMedium.copy(
            color = themeApp.actionBarDefaultTitle
        ),
        label = label,
        supportingText = supportingText,
        keyboardOptions = KeyboardOptions.Default.copy(
            keyboardType = data.keyboardType,
            imeAction = if (data.isLast) ImeAction.Done else ImeAction.Next,
        ),
        interactionSource = interaction,
        maxLines = data.maxLine,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        colors = TextFieldDefaults.colors().copy(
            //Фон поля при фокусировке клватуры
            focusedContainerColor = themeApp.dialogBackground,
            //Фон поля
            unfocusedContainerColor =  themeApp.dialogButtonSelector,
            focusedIndicatorColor = if (isErrorFilter) themeApp.dialogTextRed
                    else themeApp.windowBackgroundWhiteInputFieldActivated,
            unfocusedIndicatorColor = themeApp.windowBackgroundWhiteInputField,
            focusedTrailingIconColor = themeApp.actionBarDefaultIcon,
            unfocusedTrailingIconColor = themeApp.actionBarDefaultIcon,
            disabledContainerColor =  themeApp.checkboxSquareDisabled,
            //Цвет мигающей палки
            cursorColor = if (isErrorFilter) themeApp.dialogTextRed
                    else themeApp.windowBackgroundWhiteInputFieldActivated,
            textSelectionColors = TextSelectionColors(
                handleColor = if (isErrorFilter) themeApp.dialogTextRed
                        else themeApp.windowBackgroundWhiteInputFieldActivated,
                //Цвет выделения курсор
                backgroundColor = themeApp.windowBackgroundWhiteInputFieldActivated.copy(alpha = 0.4f),
            ),
        )
    )


    // Keyed on Unit, so focus is requested only on first composition. Data that becomes focused
    // later does not move focus here.
    LaunchedEffect(Unit) {
        if (data.isFocused) {
            focusReq.requestFocus()
        }
    }
}
