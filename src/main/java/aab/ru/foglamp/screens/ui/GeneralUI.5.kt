package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.models.getSysCurrentTime
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.DialogProperties
import aab.ru.foglamp.R
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateDialog(themeApp: IUITheme = ThemeDefault(), basicDialogParam: List<BasicDialogParam> = emptyList(), initialSelectedDate: LocalDate? = null, patternResult:String = "", isFullScreen: Boolean = false, dismissOnClickOutside: Boolean = true, onClick: (Any) -> Unit = {}) {
    val params = mutableListOf<BasicDialogParam>()
    params.addAll(basicDialogParam)
    // Defaults are added only when the caller passed none, so the first() lookups in both button
    // lambdas always find a match.
    if (params.filterIsInstance<BasicDialogParam.ConfirmButton>().isEmpty())
        params += BasicDialogParam.ConfirmButton(stringResource(id = R.string.ok))

    if (params.filterIsInstance<BasicDialogParam.DismissButton>().isEmpty())
        params += BasicDialogParam.DismissButton(stringResource(id = R.string.cancel))

    val minYear = 2026
    val maxYear = 2226

    val yearRange = IntRange(minYear, maxYear)
    val minDate = 1767225600000L
    val maxDate = 8078572800000L

    val datePicker = rememberDatePickerState(
        initialSelectedDate,
        yearRange = yearRange,
        selectableDates = object : SelectableDates {
            // Selectability depends on the current time, not on the given date
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                val now = getSysCurrentTime()
                // Both bounds are epoch milliseconds compared against the current time, so either
                // every day is selectable or none is.
                return now in minDate..maxDate
            }

            // Years outside minYear..maxYear are greyed out in the year list.
            override fun isSelectableYear(year: Int): Boolean = year in yearRange
        })
    // Half-alpha header colour shared by the selected day, the selected year and the range fill.
    val todayHighlight = themeApp.getWindowBackgroundWhiteBlueHeader().copy(alpha = 0.5f)

    val colors = DatePickerDefaults.colors().copy(
        containerColor = themeApp.getDialogBackground(),
        titleContentColor = themeApp.getDialogTextBlack(),
        headlineContentColor = themeApp.getDialogTextBlack(),
        weekdayContentColor = themeApp.getDialogTextBlack(),
        subheadContentColor = themeApp.getDialogTextBlack(),
        navigationContentColor = themeApp.getDialogTextBlack(),
        yearContentColor = themeApp.getDialogTextBlack(),
        disabledYearContentColor = themeApp.getActionBarDefaultSubtitle(),
        currentYearContentColor = themeApp.getDialogTextBlack(),
        selectedYearContentColor = themeApp.getDialogTextBlack(),
        disabledSelectedYearContentColor = themeApp.getActionBarDefaultSubtitle(),
        selectedYearContainerColor = todayHighlight,
        disabledSelectedYearContainerColor = themeApp.getActionBarDefaultSubtitle(),
        dayContentColor = themeApp.getDialogTextBlack(),
        disabledDayContentColor = themeApp.getActionBarDefaultSubtitle(),
        selectedDayContentColor = themeApp.getDialogTextBlack(),
        disabledSelectedDayContentColor = themeApp.getActionBarDefaultSubtitle(),
        selectedDayContainerColor = todayHighlight,
        disabledSelectedDayContainerColor = themeApp.getActionBarDefaultSubtitle(),
        todayContentColor = themeApp.getWindowBackgroundWhiteBlueHeader(),
        todayDateBorderColor = themeApp.getWindowBackgroundWhiteBlueHeader(),
        dayInSelectionRangeContainerColor = todayHighlight,
        dayInSelectionRangeContentColor = todayHighlight,
        dividerColor = themeApp.getDivider()
    )

    // Back press or an outside tap reports OnDismissRequest, which the caller can tell apart from
    // the dismiss button's own param.
    DatePickerDialog(
        onDismissRequest = { onClick(BasicDialogParam.OnDismissRequest) },
        confirmButton = createNullOrComposable(false) {
            val button = params.first { it is BasicDialogParam.ConfirmButton } as BasicDialogParam.ConfirmButton
            val textColor = button.color ?: themeApp.getDialogButton()
            // Keyed on the state, pattern and callback so the handler is rebuilt when any of them
            // changes; it reads the selection at click time, not at composition.
            val onClickSafe = remember(
                datePicker, patternResult,onClick
            ) {

                fun () {
                    var selectedDate = ""
                    var dateFormatted = ""
                    try {
                        // Raw epoch milliseconds as text, or empty when nothing is selected.
                        selectedDate = datePicker.selectedDateMillis?.toString() ?: ""
                    }catch (_:Exception){

                    }
                    try {
                        // Any formatting failure, such as a bad pattern or a null selection,
                        // leaves dateFormatted empty instead of aborting the click.
                        val formatter = SimpleDateFormat(patternResult, Locale.US)
                        formatter.timeZone = TimeZone.getDefault()
                        dateFormatted = formatter.format(datePicker.selectedDateMillis)
                    }catch (_:Exception){

                    }
                    // The payload is always a two-item list in the order raw millis, then
                    // formatted text, and either item may be empty.
                    onClick(
                        BasicDialogParam.ConfirmButton(
                            "",
                            false,
                            null,
                            listOf(
                                selectedDate,
                                dateFormatted
                            )
                        )
                    )
                }

            }
            TextButton(colors = ButtonDefaults.buttonColors(containerColor = themeApp.getDialogBackground(),
                contentColor = textColor), onClick = onClickSafe, enabled = datePicker.selectedDateMillis != null) {
                Text(
                    text = button.value,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }!!,
        dismissButton = createNullOrComposable(params.firstOrNull { it is BasicDialogParam.DismissButton } == null) {
            val button = params.first { it is BasicDialogParam.DismissButton } as BasicDialogParam.DismissButton
            TextButton(colors = ButtonDefaults.buttonColors(containerColor = themeApp.getDialogBackground(),
                contentColor = themeApp.getDialogButton()), onClick = { onClick(button) }) {
                Text(
                    text = button.value,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        colors = colors
        , properties = DialogProperties(
        dismissOnBackPress = true,
        dismissOnClickOutside = dismissOnClickOutside,
        usePlatformDefaultWidth = isFullScreen
    )) {
        // Null title and headline hide the header text, and the mode toggle lets the user switch
        // between calendar and typed input.
        DatePicker(state = datePicker, showModeToggle = true,
            title = null,
            headline = null,
            colors = colors
        )
    }
}
