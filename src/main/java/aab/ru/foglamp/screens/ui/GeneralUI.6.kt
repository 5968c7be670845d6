package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.R
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerColors
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

@Composable
@ExperimentalMaterial3Api
private fun dateDialogButtons(
    buttons: List<BasicDialogParam>,
    themeData: IUITheme,
    onClick: BasicDialogCustomCallback
) {
    // Throws NoSuchElementException unless the list holds a DismissButton. EditDialog adds only a
    // default Title and ConfirmButton, so its callers must pass one.
    val dismissButton = buttons.first { it is BasicDialogParam.DismissButton }
    as BasicDialogParam.DismissButton
    val dismissButtonName = dismissButton.value
    // A null button color falls back to the theme's dialog button color.
    val dismissButtonTextColor =
        if (dismissButton.color == null) themeData.dialogButton else dismissButton.color
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = themeData.dialogBackground,
        contentColor = dismissButtonTextColor
    )

    TextButton(
        onClick = {
            onClick(BasicDialogParam.DismissButton(""))
        },
        colors = buttonColors
    ) {
        Text(
            text = dismissButtonName,
            style = MaterialTheme.typography.bodyLarge,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
@ExperimentalMaterial3Api
private fun ColumnScope.dateDialogPicker(datePickerState: DatePickerState, colors: DatePickerColors) {
    // Hides the switch to text-input mode, so dates can only be chosen from the calendar.
    DatePicker(
        state = datePickerState,
        colors = colors,
        showModeToggle = false
    )
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun EditDialog(
    themeApp: IUITheme = ThemeDefault(),
    basicDialogParam: List<BasicDialogParam> = listOf(),
    listData: List<GUITextFieldData>,
    isFullScreen : Boolean = true,
    dismissOnClickOutside:Boolean = false,
    onChangeEdit: (listData: Any?) -> Unit = {},
    onClick: (valueResult: Any?) -> Unit = {},
) {
    // Keyed on every item's value, so a change to any value in listData resets the state to the
    // new list. Otherwise it is kept across recompositions.
    val state = rememberSaveable(*listData.map { it.value }.toTypedArray()) { mutableStateOf(listData) }
    var itemsList by state

    // Runs on first composition and again each time itemsList is replaced, so onChangeEdit also
    // receives the initial list.
    LaunchedEffect(itemsList) {
        launch { onChangeEdit(itemsList) }
    }

    // Fall back to a default title and save button when the caller gives none
    val param = basicDialogParam.toMutableList()
    if (param.none { it is BasicDialogParam.Title }) {
        param.add(BasicDialogParam.Title(stringResource(R.string.edit)))
    }
    if (param.none { it is BasicDialogParam.ConfirmButton }) {
        param.add(BasicDialogParam.ConfirmButton(stringResource(R.string.save)))
    }

    val configuration = LocalConfiguration.current
    val content = @Composable { ->
        dateDialogTitle(param, configuration, themeApp)
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 8.dp, start = 24.dp, end = 24.dp)
        ) {
            itemsList.forEach { item ->
                Text(
                    text = item.value,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
        dateDialogButtons(
            param,
            themeData = themeApp,
        ) {
            // Ignores the button argument and reports the current list, so pressing the button
            // hands itemsList to onClick.
            onClick(itemsList)
        }
    }

    // Back press, and outside taps when enabled, report OnDismissRequest instead of the list.
    Dialog(
        onDismissRequest = { onClick(BasicDialogParam.OnDismissRequest) },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = !isFullScreen
        )
    ) {
        dateDialogContent(
            modifier = Modifier
                .padding(vertical = 32.dp)
                .clip(RoundedCornerShape(microPadder)),
            themeData = themeApp,
            content = content
        )

    }
}
