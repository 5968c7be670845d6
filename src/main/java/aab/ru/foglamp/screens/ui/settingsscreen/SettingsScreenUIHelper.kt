/*
 * Builds the settings-screen dialogs for a fog lamp device and turns the user's answers into
 * device commands and saved preferences. RunAction is the dispatcher. It picks a dialog by the
 * option type and fills its fields from menuParams, which usually hold a label at index 0 and the
 * current value at index 1. It then checks the ConfirmButton payload and calls
 * SettingsScreenViewModel.sendCommand, saveUserPreferences, or both. Passing null to onItemClick
 * is the common way to close the current dialog. resetWiFiSettings stores new credentials and
 * passes ItemWiFiSettingsApplyReset instead, which is the type RunAction answers with the reset
 * warning. The private helpers show one toast per kind of failed check.
 */
package aab.ru.foglamp.screens.ui.settingsscreen

import aab.ru.foglamp.R
import aab.ru.foglamp.models.EngineeringMenuPassword
import aab.ru.foglamp.models.FogLampOptionItem
import aab.ru.foglamp.models.FogLampOptionItemType
import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.models.fog.FogLampCommandType
import aab.ru.foglamp.screens.ui.BasicDialogParam
import aab.ru.foglamp.screens.ui.DateDialog
import aab.ru.foglamp.screens.ui.EditDialog
import aab.ru.foglamp.screens.ui.GUITextFieldData
import aab.ru.foglamp.screens.ui.GUITextFieldDataKeyBoard
import aab.ru.foglamp.screens.ui.LicenseDialog
import aab.ru.foglamp.screens.ui.ListDialog
import aab.ru.foglamp.screens.ui.WarningDialog
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.services.manualStopService
import aab.ru.foglamp.services.showToast
import aab.ru.foglamp.utils.appCopyright
import aab.ru.foglamp.utils.openSettingsEngineering
import aab.ru.foglamp.utils.resString
import aab.ru.foglamp.utils.toHexCode
import aab.ru.foglamp.utils.toLocalDate
import aab.ru.foglamp.viewmodels.SettingsScreenViewModel

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.github.terrakok.modo.util.getActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Takes the SSID from data.first() and the password from data.last(). With a one-element list both
 * get the same string, and an empty list throws NoSuchElementException before anything is written.
 * The function suspends, so it must be called from a coroutine.
 */
suspend fun resetWiFiSettings(
    settingsScreenViewModel: SettingsScreenViewModel,
    data: List<String>,
    onItemClick: (Any) -> Unit
) {
    val repository = settingsScreenViewModel.userPreferencesRepository

    // Write new data to storage
    repository.setPreferences(
        UserPreferencesType.WiFi(
            ssid = data.first(),
            password = data.last(),
            updateLastTimeUpdate = false
        ),
    )

    // Short pause before reporting the reset
    delay(10)

    // Passes a type rather than null, so the receiver gets ItemWiFiSettingsApplyReset, the type
    // RunAction handles with the warning dialog that sends RESET.
    onItemClick(FogLampOptionItemType.ItemWiFiSettingsApplyReset)
}

/**
 * Any non-null receiver counts as ready, including an empty string or zero. Only null shows the
 * "data not ready" toast and returns false, so a caller can write `if
 * (!value.dataIsReady(context)) return`.
 */
fun Any?.dataIsReady(context: Context): Boolean {
    if (this != null) return true
    showToast(context, resString(R.string.settingscreen_send_command_data_not_ready, context))
    return false
}

/**
 * Toast for a confirmed engineering-menu password that is not EngineeringMenuPassword; the edit
 * dialog stays open.
 */
private fun errorPassword(context: Context) {
    showToast(context, resString(R.string.settingscreen_engineering_menu_error_password, context))
}

/**
 * Toast for a confirmed number outside its min..max range, used by the single-value range branch
 * and the six-field speed branch.
 */
private fun errorRangeMinMax(context: Context) {
    showToast(context, resString(R.string.settingscreen_range_min_max_error, context))
}

/**
 * Toast for speed thresholds that do not rise or stay equal from the first field to the last.
 */
private fun errorSpeedOrder(context: Context) {
    showToast(context, resString(R.string.settingscreen_speed_order_error, context))
}

/**
 * Toast for a confirmed SSID/password pair that fails FogLamp.checkWiFiParams.
 */
private fun errorWiFiEdit(context: Context) {
    showToast(context, resString(R.string.settingscreen_wifi_edit_error, context))
}

/**
 * Draws a three-state marker: true gives a check mark, false an empty box and null a question
 * mark. The null case covers a value that is not known yet. contentDescription is null, so
 * accessibility services skip the icon. The 8 dp padding is added after whatever the caller's
 * modifier already holds.
 */
@Composable
fun CreateIcon(
    value: Boolean?,
    color: Color,
    modifier: Modifier,
) {
    Icon(
        imageVector = if (value == true)
            Icons.Default.Check
        else
        if (value == false)
            Icons.Default.CheckBoxOutlineBlank
        else
            Icons.Default.QuestionMark,
        contentDescription = null,
        modifier = modifier.padding(8.dp),
        tint = color
    )
}

/**
 * Composes the dialog for the given option type on every recomposition. Each when branch builds
 * its fields from menuParams, remembers its check lambdas and handles the button that the dialog
 * reports. The branches are tried in order, and the type lists used as conditions share no
 * entries, so at most one branch matches. Work that outlives the click goes through sendCommand
 * callbacks or coroutineScope, and closing the dialog is always done by calling onItemClick(null).
 */
@Composable
fun RunAction(
    type: FogLampOptionItemType?,
    context: Context,
    coroutineScope: CoroutineScope,
    themeApp: IUITheme,
    settingsScreenViewModel: SettingsScreenViewModel,
    menuParams: List<String>,
    onItemClick: (value: Any?) -> Unit,
) {
    // A null type composes nothing and does not call onItemClick, so any dialog from an earlier
    // type just disappears.
    if (type == null) return

    // true for characters outside the printable ASCII range
    val isAsciiNotValid = remember { { c: Char -> !(c >= ' ' && c < '\u0080') } }

    // The predicate returns true for characters the field should reject. Char.isDigit also accepts
    // non-ASCII Unicode digits, so those pass the filter. '-', '.' and spaces are rejected.
    val isDigitNotValid = remember { { c: Char -> !c.isDigit() } }

    // Types edited through one numeric field checked against a min/max pair from UserPreferences;
    // the actual pair and command are chosen in the branch below.
    val typesWithCheckRange = listOf(
        FogLampOptionItemType.ItemWiFiDelayReconnect,
        FogLampOptionItemType.ItemWiFiCountReconnect,
        FogLampOptionItemType.ItemDelayOffRelay,
    )

    // The position in this list is used three ways. It is the field the dialog focuses, it is
    // compared with indexProcess to decide which single command is sent, and its parity picks the
    // range: even positions are speeds and odd positions are angles, making three speed/angle
    // pairs.
    val fogLampOptionItemTypesSpeed =
        listOf(
            FogLampOptionItemType.ItemSpeedLessThan1,
            FogLampOptionItemType.ItemAngleMoreThan1,
            FogLampOptionItemType.ItemSpeedLessThan2,
            FogLampOptionItemType.ItemAngleMoreThan2,
            FogLampOptionItemType.ItemSpeedLessThan3,
            FogLampOptionItemType.ItemAngleMoreThan3
        )

    when {
        type == FogLampOptionItemType.ItemWiFiSettings -> {

            // menuParams here are [SSID, password]; a missing entry becomes an empty string, so
            // the dialog still opens with blank fields.
            var strSSID = if (menuParams.isNotEmpty()) menuParams[0] else ""
            val ssidLabel = stringResource(R.string.settings_ssid)
            var strPassword = if (menuParams.size > 1) menuParams[1] else ""
            val passwordLabel = stringResource(R.string.settings_password)
            val hint = stringResource(R.string.settings_protect_hint)

            // The explicit ids 0 and 1 are overwritten by mapIndexed with the list position. Every
            // branch does the same, which keeps field ids equal to 0..n-1.
            val data = listOf(
                GUITextFieldData(
                    0L,
                    value = strSSID,
                    label = ssidLabel,
                    predicateFilter = isAsciiNotValid
                ),
                GUITextFieldData(
                    1L,
                    value = strPassword,
                    label = passwordLabel,
                    hint = hint,
                    isLast = true,
                    predicateFilter = isAsciiNotValid
                )
            ).mapIndexed { index, guiTextFieldData -> guiTextFieldData.copy(id = index.toLong()) }

            // Validity is first computed from the pre-filled values, so Save starts disabled when
            // the stored pair already fails checkWiFiParams.
            val isWiFiParamsValid = FogLamp.checkWiFiParams(
                data.first().value,
                data.last().value
            )

            // rememberSaveable keeps the flag across recomposition and configuration change. The
            // initial value is used only the first time, and later changes come from onChangeEdit.
            var isValid by rememberSaveable {
                mutableStateOf(isWiFiParamsValid)
            }

            // enable reads isValid, so each change to the flag recomposes the dialog with the
            // button switched on or off.
            val saveButton = BasicDialogParam.ConfirmButton(value = stringResource(R.string.save), enable = isValid)

            EditDialog(
                themeApp = themeApp,
                basicDialogParam = listOf(saveButton),
                listData = data,
                onChangeEdit = { value ->
                    val texts = (value as? MutableList<*>)?.let { list ->
                        list.filterIsInstance<GUITextFieldData>().takeIf { it.size == list.size }
                    }

                    if (texts != null) {
                        // onChangeEdit delivers the current fields. Validity is recomputed only
                        // when every element is a GUITextFieldData; otherwise the last result
                        // stays. The first field is the SSID and the last is the password.
                        val strings = texts.map { it.value }
                        isValid = FogLamp.checkWiFiParams(strings.first(), strings.last())
                    }

                },
            ) { button ->
                if (button !is BasicDialogParam) return@EditDialog
                // The confirm payload must be a list of exactly two Strings in field order. Any
                // other shape is ignored, and the dialog stays open without a toast.
                when (button) {
                    is BasicDialogParam.ConfirmButton -> {
                        (button.payload as? MutableList<*>)
                            ?.takeIf { it.all { it is String } }
                            ?.let { args ->
                                if (args.size == 2) {
                                    val strings = args.filterIsInstance<String>()
                                    // The pair is checked again on confirm even though Save is
                                    // disabled while invalid. A failure shows the toast and leaves
                                    // the dialog open.
                                    if (FogLamp.checkWiFiParams(strings.first(), strings.last())) {
                                        // The SSID and password are sent as two string params.
                                        // Only when the device reports success are they also
                                        // stored as WiFi preferences, in a coroutine on
                                        // coroutineScope, followed by another onItemClick(null).
                                        settingsScreenViewModel.sendCommand(
                                            fogLampCommandType = FogLampCommandType.SetSSID,
                                            params = strings.toList(),
                                            isShowToast = true
                                        ) { isOk ->
                                            if (isOk) {
                                                coroutineScope.launch {
                                                    settingsScreenViewModel.saveUserPreferences(
                                                        UserPreferencesType.WiFi(
                                                            strings.first(),
                                                            strings.last()
                                                        )
                                                    )
                                                    onItemClick(null)
                                                }
                                            }
                                        }
                                        // Closes the dialog as soon as the command is issued,
                                        // without waiting for its result. On success the callback
                                        // above calls onItemClick(null) a second time, so the
                                        // receiver must accept a repeated null.
                                        onItemClick(null)
                                    } else {
                                        errorWiFiEdit(context)
                                    }
                                }
                            }
                    }

                    else -> {
                        // Dismiss and any other button close without sending or saving.
                        onItemClick(null)
                    }
                }

            }
        }

        type == FogLampOptionItemType.ItemWiFiSettingsApplyReset -> {
            // Asks before sending RESET to the device. Confirm is tinted with
            // themeApp.dialogTextRed, and Cancel just closes the dialog.
            WarningDialog(
                themeApp = themeApp,
                basicDialogParam = listOf(
                    BasicDialogParam.Message(stringResource(R.string.warning_set_new_wifi_setting)),
                    BasicDialogParam.ConfirmButton(
                        value = stringResource(R.string.ok),
                        color = themeApp.dialogTextRed
                    ),
                    BasicDialogParam.DismissButton(value = stringResource(R.string.cancel))
                ),
                onClick = { button ->
                    if (button !is BasicDialogParam) return@WarningDialog
                    when (button) {
                        is BasicDialogParam.ConfirmButton -> {
                            // RESET takes no params. The dialog closes only when the callback
                            // reports success; on failure it stays open.
                            settingsScreenViewModel.sendCommand(
                                fogLampCommandType = FogLampCommandType.RESET,
                                params = listOf<String>(),
                                isShowToast = true
                            ) {
                                if (it) {
                                    onItemClick(null)
                                }
                            }
                        }

                        else -> {
                            onItemClick(null)
                        }
                    }
                }
            )
        }

        // Handles the three single-number settings: the reconnect delay, the reconnect count and
        // the relay-off delay.
        typesWithCheckRange.contains(type) -> {
            // Each type maps to its limits and the command that carries the value. The else case
            // cannot be reached once typesWithCheckRange matched. It only makes the when complete,
            // and its null command makes confirm return before sending.
            val (valMin, valMax, command) = when (type) {
                FogLampOptionItemType.ItemWiFiDelayReconnect -> {
                    Triple(UserPreferences.minDelayReconnect, UserPreferences.maxDelayReconnect, FogLampCommandType.SetDelayReconnect)
                }

                FogLampOptionItemType.ItemWiFiCountReconnect -> {
                    Triple(UserPreferences.minCountReconnect, UserPreferences.maxCountReconnect, FogLampCommandType.SetCountReconnect)
                }

                FogLampOptionItemType.ItemDelayOffRelay -> {
                    Triple(UserPreferences.minSetDelayOffRelay, UserPreferences.maxSetDelayOffRelay, FogLampCommandType.SetDelayOffRelay)
                }

                else -> {
                    Triple(-1, -1, null)
                }
            }

            // The resource string is used as a format with two placeholders, filled with the
            // minimum and the maximum as text. It is formatted with the default locale.
            val hintFormatted = String.format(
                resString(
                    R.string.settingscreen_range_min_max_hint,
                    context
                ), valMin.toString(), valMax.toString()
            )
            // Marks a field as an error: null and non-String input never do. Empty or non-numeric
            // text always does. With limits of, say, 1..60, "75" and "" are flagged and "30" is
            // not. Keying remember on the limits rebuilds the lambda if they change.
            val isNumberInvalid = remember(valMin, valMax) {
                { text: Any? ->
                    when (text) {
                        null -> false
                        is String -> {
                            val numberValue = text.toIntOrNull()
                            if (numberValue == null)
                                true
                            else {
                                numberValue !in (valMin..valMax)
                            }
                        }

                        else -> false
                    }
                }
            }

            // menuParams are [label, current value]. Only digits of the value are kept, so "12 s"
            // becomes "12". With maxLength 3 the field can hold at most 999.
            val value = (if (menuParams.size > 1) menuParams[1] else "").filter { it.isDigit() }
            val defValue = if (menuParams.isNotEmpty()) menuParams[0] else ""

            val data = listOf(
                GUITextFieldData(
                    value = value,
                    label = defValue,
                    hint = hintFormatted,
                    isFocused = true,
                    isLast = true,
                    maxLength = 3,
                    keyBoardType = GUITextFieldDataKeyBoard.KB_NUMBER,
                    predicateFilter = isDigitNotValid,
                    checkErrorFilter = isNumberInvalid
                ),
            ).mapIndexed { index, guiTextFieldData -> guiTextFieldData.copy(id = index.toLong()) }

            EditDialog(
                themeApp = themeApp,
                listData = data,
                onClick = { button ->
                    if (button !is BasicDialogParam) return@EditDialog
                    when (button) {
                        is BasicDialogParam.ConfirmButton -> {
                            (button.payload as? MutableList<*>)
                                ?.takeIf { it.all { it is String } }
                                ?.let { args ->
                                    if (args.isEmpty()) return@EditDialog
                                    // Only the first string counts. Text that is not an integer,
                                    // such as an empty field, returns with no toast and keeps the
                                    // dialog open.
                                    val strArg = args.first() as String
                                    val intVal = strArg.toIntOrNull() ?: return@EditDialog
                                    // Checked against the same limits as the live error filter. A
                                    // value out of range toasts and keeps the dialog open.
                                    if (intVal !in (valMin..valMax)) {
                                        errorRangeMinMax(context)
                                        return@EditDialog
                                    }
                                    if (command == null) return@EditDialog
                                    // The value goes out as a one-element List<Int>, unlike the
                                    // string params of the other branches. The dialog closes only
                                    // on a successful send.
                                    settingsScreenViewModel.sendCommand(
                                        fogLampCommandType = command,
                                        params = listOf(intVal),
                                        isShowToast = true
                                    ) {
                                        if (it) {
                                            onItemClick(null)
                                        }
                                    }
                                }
                        }

                        is BasicDialogParam.DismissButton -> onItemClick(null)
                        // OnDismissRequest is matched as a single object rather than with is; like
                        // every button except confirm, it closes without sending.
                        BasicDialogParam.OnDismissRequest -> onItemClick(null)
                        else -> onItemClick(null)
                    }
                }
            )
        }

        fogLampOptionItemTypesSpeed.contains(type) -> {
            // The position of the tapped item in the speed list, from 0 to 5. It picks the focused
            // field and the one value that is sent.
            val index = fogLampOptionItemTypesSpeed.indexOf(type)

            val values = mutableListOf<GUITextFieldData>()

            // menuParams are read as [label, value] pairs, one field per pair. Twelve entries give
            // six fields, and an odd trailing entry gives a field with an empty value. Even chunks
            // use the speed limits and odd ones the angle limits, matching the order of
            // fogLampOptionItemTypesSpeed.
            menuParams.chunked(2).forEachIndexed { chunkIndex, s ->
                val (valMin, valMax) = if (chunkIndex % 2 == 0) {
                    Pair(UserPreferences.minSpeed, UserPreferences.maxSpeed)
                } else {
                    Pair(UserPreferences.minAngle, UserPreferences.maxAngle)
                }
                val hintFormatted = String.format(
                    resString(
                        R.string.settingscreen_range_min_max_hint,
                        context
                    ), valMin.toString(), valMax.toString()
                )
                // remember sits inside the loop, so Compose tells the lambdas apart only by call
                // order. The number of chunks must stay the same between recompositions.
                val isNumberInvalid = remember(valMin, valMax) {
                    { text: Any? ->
                        when (text) {
                            null -> false
                            is String -> {
                                val numberValue = text.toIntOrNull()
                                if (numberValue == null) {
                                    true
                                } else {
                                    numberValue !in (valMin..valMax)
                                }
                            }

                            else -> false
                        }
                    }
                }

                val value = (if (s.size > 1) s[1] else "").filter { it.isDigit() }
                val defValue = if (s.isNotEmpty()) s[0] else ""
                // isFocused marks only the tapped field. isLast is set to false here and corrected
                // below, once the real field count is known.
                values.add(
                    GUITextFieldData(
                        value = value,
                        label = defValue,
                        hint = hintFormatted,
                        isFocused = index == chunkIndex,
                        isLast = false,
                        maxLength = 3,
                        keyBoardType = GUITextFieldDataKeyBoard.KB_NUMBER,
                        predicateFilter = isDigitNotValid,
                        checkErrorFilter = isNumberInvalid
                    )
                )
            }

            // Ids are reset to positions 0..n-1, and only the final field gets isLast = true.
            val data = values.mapIndexed { index, guiTextFieldData ->
                guiTextFieldData.copy(
                    id = index.toLong(),
                    isLast = index == values.lastIndex
                )
            }

            EditDialog(
                themeApp = themeApp,
                listData = data,
                onClick = onClick@{ button ->
                    if (button !is BasicDialogParam) return@onClick
                    // Confirm reads all fields and checks each range and the speed order. It then
                    // sends only the value at the tapped position and stores it as a preference
                    // when the send succeeds.
                    when (button) {
                        is BasicDialogParam.ConfirmButton -> {
                            (button.payload as? MutableList<*>)
                                ?.takeIf { it.all { it is String } }
                                ?.let { args ->

                                    val ints: List<Int> = args
                                        .map { (it as String).toIntOrNull() ?: -1 }

                                    // Text that does not parse becomes -1, so it also stops here.
                                    // Like a negative number, it closes nothing and shows no
                                    // toast.
                                    if (ints.any { it < 0 }) return@onClick // все числа должны быть >=0 !!!
                                    // Each value is checked against the limits chosen by its
                                    // parity, and exactly 6 must pass. The dialog must therefore
                                    // hold six fields all in range; with only four fields, confirm
                                    // always shows the range toast.
                                    val countInRange = ints
                                        .filterIndexed { i, num ->
                                            val (min, max) = if (i % 2 == 0) {
                                                Pair(UserPreferences.minSpeed, UserPreferences.maxSpeed)
                                            } else {
                                                Pair(UserPreferences.minAngle, UserPreferences.maxAngle)
                                            }
                                            num in (min..max)
                                        }.count()
                                    if (countInRange != 6) {
                                        errorRangeMinMax(context)
                                        return@onClick
                                    }

                                    // Only the speeds at positions 0, 2 and 4 must not decrease.
                                    // For example, 20, 40, 40 passes and 40, 20, 60 shows the
                                    // order toast; angles may be in any order.
                                    if (!ints.filterIndexed { i, _ -> i % 2 == 0 }.asSequence()
                                            .zipWithNext { a, b -> a <= b }
                                            .all { it }
                                    ) {
                                        errorSpeedOrder(context)
                                        return@onClick
                                    }

                                    // countButtons grows by chunk.size - 1 per chunk, so three
                                    // full pairs give 3. countOk counts successful sends, and
                                    // indexProcess is the flat position of the value being
                                    // handled.
                                    var countOk = 0
                                    var countButtons = 0
                                    var indexProcess = 0

                                    ints.chunked(2).forEachIndexed { chunkIndex, chunk ->
                                        countButtons += (chunk.size - 1)
                                        chunk.forEachIndexed { valueIndex, int ->
                                            val (cmd,
                                                value,
                                                prefCmd) = if (valueIndex % 2 == 0) {
                                                // An even position in a pair gives SetSpeed and the
                                                // SpeedLessThan preference, and an odd one gives
                                                // SetAngleWheel and AngleMoreThan, both numbered by
                                                // chunkIndex. For example, index 3 falls in chunk 1
                                                // at valueIndex 1, which gives SetAngleWheel(1).
                                                Triple(
                                                    FogLampCommandType.SetSpeed(chunkIndex),
                                                    int,
                                                    UserPreferencesType.SpeedLessThan(
                                                        chunkIndex,
                                                        int
                                                    )
                                                )
                                            } else {
                                                Triple(
                                                    FogLampCommandType.SetAngleWheel(chunkIndex),
                                                    int,
                                                    UserPreferencesType.AngleMoreThan(chunkIndex, int)
                                                )
                                            }

                                            // only the edited value is sent to the device
                                            if (indexProcess == index) {
                                                // The chosen value is repeated three times as the
                                                // params, so 25 is sent as [25, 25, 25]. On success
                                                // countOk grows and the matching preference is
                                                // saved. The callback closes the dialog when countOk
                                                // equals countButtons or when indexProcess still
                                                // equals index at the moment it runs.
                                                settingsScreenViewModel.sendCommand(
                                                    fogLampCommandType = cmd,
                                                    params = List(3) { value },
                                                    isShowToast = true,
                                                ) {
                                                    if (it) {
                                                        countOk++
                                                        settingsScreenViewModel.saveUserPreferences(prefCmd)
                                                    }
                                                    if (countOk == countButtons || indexProcess == index) {
                                                        onItemClick(null)
                                                    }
                                                }
                                            }
                                            // Counts every value, sent or not, so indexProcess
                                            // equals 2 * chunkIndex + valueIndex, the same
                                            // numbering as index.
                                            indexProcess++
                                        }
                                    }

                                    if (countOk == countButtons) {
                                        onItemClick(null)
                                    }

                                }
                        }

                        is BasicDialogParam.DismissButton -> onItemClick(null)
                        BasicDialogParam.OnDismissRequest -> onItemClick(null)
                        else -> onItemClick(null)
                    }
                }
            )
        }

        type == FogLampOptionItemType.ItemSetFogLampSettingDefault -> {
            // Asks before restoring the device defaults; Cancel closes without sending.
            WarningDialog(
                themeApp = themeApp,
                basicDialogParam = listOf(
                    BasicDialogParam.Message(stringResource(R.string.warning_set_default_setting)),
                    BasicDialogParam.ConfirmButton(
                        value = stringResource(R.string.ok),
                        color = themeApp.dialogTextRed
                    ),
                    BasicDialogParam.DismissButton(value = stringResource(R.string.cancel))
                ),
                onClick = { button ->
                    if (button !is BasicDialogParam) return@WarningDialog
                    when (button) {
                        is BasicDialogParam.ConfirmButton -> {
                            // SetDefault is sent first, and RESET is sent only after it succeeds.
                            // RESET's own result is ignored, and the dialog closes right after
                            // RESET is issued; if SetDefault fails the dialog stays open.
                            settingsScreenViewModel.sendCommand(
                                fogLampCommandType = FogLampCommandType.SetDefault,
                                params = listOf<String>(),
                                isShowToast = true
                            ) { ok ->
                                if (ok) {
                                    settingsScreenViewModel.sendCommand(
                                        fogLampCommandType = FogLampCommandType.RESET,
                                        params = listOf<String>(),
                                    ) { }
                                    onItemClick(null)
                                }
                            }
                        }

                        else -> {
                            onItemClick(null)
                        }
                    }
                }
            )
        }

        type == FogLampOptionItemType.ItemGearPosition -> {
            // menuParams are [title, selected index]. A missing or non-numeric index becomes -1
            // and is passed as the preselected index.
            val index = menuParams.getOrNull(1)?.toIntOrNull() ?: -1
            val list = listOf(index)

            val defSummary = if (menuParams.isNotEmpty()) menuParams[0] else ""

            val alertDialogItems = listOf(
                BasicDialogParam.Title(value = defSummary),
                BasicDialogParam.ListMessage(
                    value = FogLampOptionItem.getListAKPPPosition(context),
                    selectedIndex = list,
                ),
            )

            ListDialog(
                themeApp = themeApp,
                basicDialogParam = alertDialogItems,
                onClick = { button ->
                    if (button !is BasicDialogParam) return@ListDialog
                    when (button) {
                        is BasicDialogParam.ConfirmButton -> {
                            // The payload must be a list of Ints whose first element is the chosen
                            // index. Anything else becomes -1, which skips the save, but the
                            // dialog still closes. The choice is only stored as a preference and
                            // nothing is sent to the device.
                            val param = (button.payload as? MutableList<*>)
                                ?.takeIf { it.all { it is Int } }
                                ?.firstOrNull() as? Int ?: -1
                            if (param > -1) {
                                settingsScreenViewModel.saveUserPreferences(
                                    UserPreferencesType.AKPPPosition(param)
                                )
                            }
                            onItemClick(null)
                        }

                        else -> {
                            onItemClick(null)
                        }
                    }
                }
            )
        }

        type == FogLampOptionItemType.ItemRunMasterWizard -> {

            // Warns before the setup wizard runs again; Cancel closes the dialog.
            val alertDialogItems = listOf(
                BasicDialogParam.Message(value = stringResource(R.string.warning_run_master_wizard)),
                BasicDialogParam.ConfirmButton(
                    stringResource(R.string.ok),
                    color = themeApp.dialogTextRed
                ),
                BasicDialogParam.DismissButton(stringResource(R.string.cancel)),
            )
            WarningDialog(
                themeApp = themeApp,
                basicDialogParam = alertDialogItems,
                onClick = { button ->
                    if (button !is BasicDialogParam) return@WarningDialog
                    when (button) {
                        is BasicDialogParam.ConfirmButton -> {
                            // Confirm stores an empty SSID and password as the WiFi preference.
                            settingsScreenViewModel.saveUserPreferences(
                                UserPreferencesType.WiFi(
                                    "",
                                    ""
                                )
                            )
                        }

                        else -> {
                            onItemClick(null)
                        }
                    }
                }
            )
        }

        type == FogLampOptionItemType.ItemEngineeringMenu -> {

            // Flags the field only once at least four characters are typed and the text differs
            // from EngineeringMenuPassword. Shorter input shows no error while the user is still
            // typing.
            val isNumberInvalid = remember {
                { text: Any? ->
                    when (text) {
                        null -> false
                        is String -> {
                            (text.length >= 4) && (text != EngineeringMenuPassword)
                        }

                        else -> false
                    }
                }
            }

            // The hint resource is formatted with EngineeringMenuPassword as its single argument.
            val hintFormatted = String.format(
                stringResource(
                    R.string.settingscreen_engineering_menu_hint_password
                ), EngineeringMenuPassword
            )

            // Supplies an empty title plus OK and Cancel buttons to the edit dialog.
            val alertDialogItems = mutableListOf<BasicDialogParam>(
                BasicDialogParam.Title(value = ""),
                BasicDialogParam.ConfirmButton(stringResource(R.string.ok)),
                BasicDialogParam.DismissButton(stringResource(R.string.cancel)),
            )

            val data = listOf(
                GUITextFieldData(
                    value = "",
                    hint = hintFormatted,
                    isFocused = true,
                    isLast = true,
                    keyBoardType = GUITextFieldDataKeyBoard.KB_NUMBER,
                    predicateFilter = isDigitNotValid,
                    checkErrorFilter = isNumberInvalid
                ),
            ).mapIndexed { index, guiTextFieldData -> guiTextFieldData.copy(id = index.toLong()) }

            EditDialog(
                themeApp = themeApp,
                basicDialogParam = alertDialogItems,
                listData = data,
                onClick = { button ->
                    if (button !is BasicDialogParam) return@EditDialog
                    when (button) {
                        is BasicDialogParam.ConfirmButton -> {
                            // The first String of the payload is compared with
                            // EngineeringMenuPassword. A match opens the engineering settings and
                            // then closes the dialog. A mismatch, a missing string or a wrong
                            // payload type shows the password toast and keeps the dialog open.
                            val password = (button.payload as? MutableList<*>)
                                ?.takeIf { it.all { it is String } }
                                ?.firstOrNull() as String?

                            if (password == EngineeringMenuPassword) {
                                openSettingsEngineering(context)
                                onItemClick(null)
                            } else {
                                errorPassword(context)
                            }
                        }

                        is BasicDialogParam.DismissButton -> onItemClick(null)
                        BasicDialogParam.OnDismissRequest -> onItemClick(null)
                        else -> onItemClick(null)
                    }
                }
            )
        }

        type == FogLampOptionItemType.ItemSteeringWheelButtonClick -> {

            // Same layout as the gear-position dialog: the title comes from menuParams[0] and the
            // preselected index from menuParams[1], with -1 when that is missing or not a number.
            val index = menuParams.getOrNull(1)?.toIntOrNull() ?: -1
            val list = listOf(index)

            val defSummary = if (menuParams.isNotEmpty()) menuParams[0] else ""

            val alertDialogItems = listOf(
                BasicDialogParam.Title(value = defSummary),
                BasicDialogParam.ListMessage(
                    value = FogLampOptionItem.getListSteeringWheelButtonClick(context),
                    selectedIndex = list,
                ),
            )

            ListDialog(
                themeApp = themeApp,
                basicDialogParam = alertDialogItems,
                onClick = { button ->
                    if (button !is BasicDialogParam) return@ListDialog
                    when (button) {
                        is BasicDialogParam.ConfirmButton -> {
                            // The first Int of the payload is saved as the steering-wheel button
                            // choice when it is 0 or more. Any other payload closes the dialog
                            // without saving.
                            val param = (button.payload as? MutableList<*>)
                                ?.takeIf { it.all { it is Int } }
                                ?.firstOrNull() as? Int ?: -1
                            if (param > -1) {
                                settingsScreenViewModel.saveUserPreferences(
                                    UserPreferencesType.SteeringWheelButtonClick(param)
                                )
                            }
                            onItemClick(null)
                        }

                        else -> {
                            onItemClick(null)
                        }
                    }
                }
            )
        }

        type == FogLampOptionItemType.ItemLicenseAgreement -> {

            // Reads the raw license text and replaces each #key# placeholder. Color values are
            // written with toHexCode, and other values with toString, so "year" receives the
            // appCopyright result built with companyInfo "%s". If reading fails, the exception
            // message, or an empty string, is shown in place of the text.
            val data = try {
                var text = context.resources.openRawResource(R.raw.license)
                    .bufferedReader()
                    .use { it.readText() }

                // placeholders in the license text look like #key#
                for ((key, value) in linkedMapOf<String, Any>(
                    "headerColor" to themeApp.windowBackgroundWhiteBlueHeader,
                    "subHeaderColor" to themeApp.actionBarDefaultSubtitle,
                    "textColor" to themeApp.actionBarDefaultTitle,
                    "footerColor" to themeApp.actionBarDefaultTitle,
                    "urlColor" to themeApp.windowBackgroundWhiteBlueHeader,
                    "emailColor" to themeApp.windowBackgroundWhiteBlueHeader,
                    "year" to appCopyright(companyInfo = "%s"),
                )) {
                    text = text.replace(
                        "#" + key + "#",
                        (value as? Color)?.toHexCode() ?: value.toString()
                    )
                }
                text
            } catch (e: Exception) {
                e.localizedMessage ?: ""
            }

            // menuParams[0] parsed as an integer decides whether OK is enabled: "1" enables it,
            // while "0", a missing entry or non-numeric text disables it.
            val selectedIndex = (if (menuParams.isNotEmpty()) {
                menuParams[0]
            } else "").toIntOrNull() ?: 0

            val alertDialogItems = listOf(
                BasicDialogParam.Message(value = data),
                BasicDialogParam.ConfirmButton(
                    stringResource(R.string.ok),
                    enable = selectedIndex == 1
                ),
            )
            LicenseDialog(
                theme = themeApp,
                list = alertDialogItems,
                function = { button ->
                    if (button !is BasicDialogParam) return@LicenseDialog
                    when (button) {
                        is BasicDialogParam.ConfirmButton -> {
                            // Only a Long payload of 0 records agreement with the license. Any
                            // other payload, including a missing one, closes the dialog without
                            // saving.
                            val param = button.payload as? Long ?: -1L
                            if (param == 0L) {
                                settingsScreenViewModel.saveUserPreferences(
                                    UserPreferencesType.AgreeLicense(true)
                                )
                            }
                            onItemClick(null) // закрываем окно
                        }

                        is BasicDialogParam.DismissButton -> {
                            // Declining stops the service and finishes the hosting activity when
                            // getActivity finds one. The dialog is closed either way.
                            manualStopService(context)
                            getActivity(context)?.finish()
                            onItemClick(null)
                        }

                        else -> {
                            onItemClick(null)
                        }
                    }
                }
            )
        }

        type == FogLampOptionItemType.ItemSetSerialNumber -> {

            // menuParams are [label, serial]. Only digits are kept, and up to 10 can be entered.
            val serialDigits = (if (menuParams.size > 1) menuParams[1] else "").filter { it.isDigit() }
            val defSummary = if (menuParams.isNotEmpty()) menuParams[0] else ""

            val data = listOf(
                GUITextFieldData(
                    value = serialDigits,
                    label = defSummary,
                    isFocused = true,
                    isLast = true,
                    maxLength = 10,
                    keyBoardType = GUITextFieldDataKeyBoard.KB_NUMBER,
                    predicateFilter = isDigitNotValid
                ),
            ).mapIndexed { index, guiTextFieldData -> guiTextFieldData.copy(id = index.toLong()) }


            EditDialog(
                themeApp = themeApp,
                listData = data,
                onClick = { button ->
                    if (button !is BasicDialogParam) return@EditDialog
                    when (button) {
                        is BasicDialogParam.ConfirmButton -> {
                            // An empty or missing serial closes the dialog without sending.
                            // Otherwise the digits are sent as one String param, and the dialog
                            // closes only on a successful send.
                            val serialNumber = (button.payload as? MutableList<*>)
                                ?.takeIf { it.all { it is String } }
                                ?.firstOrNull() as String?
                            if (serialNumber.isNullOrEmpty()) {
                                onItemClick(null)
                            } else {

                                settingsScreenViewModel.sendCommand(
                                    fogLampCommandType = FogLampCommandType.SetSerialNumber,
                                    params = listOf(serialNumber),
                                    isShowToast = true
                                ) {
                                    if (it) {
                                        onItemClick(null)
                                    }
                                }
                            }
                        }

                        is BasicDialogParam.DismissButton -> onItemClick(null)
                        BasicDialogParam.OnDismissRequest -> onItemClick(null)
                        else -> onItemClick(null)
                    }
                }
            )


        }

        type == FogLampOptionItemType.ItemSetDateManufacture -> {

            // menuParams[0] holds the current date in the dd.MM.yyyy pattern. A null entry leaves
            // the dialog with no preselected date.
            val defSummary = menuParams.firstOrNull()
            var date =
                defSummary?.toLocalDate("dd.MM.yyyy")

            DateDialog(
                themeApp = themeApp,
                initialSelectedDate = date,
                patternResult = "dd.MM.yyyy",
                onClick = { button ->
                    if (button !is BasicDialogParam) return@DateDialog
                    when (button) {
                        is BasicDialogParam.ConfirmButton -> {
                            // Takes the last String of the payload. An empty value closes without
                            // sending; otherwise it is sent as the SetDate param, and the dialog
                            // closes only on success.
                            val dateStr = (button.payload as? MutableList<*>)
                                ?.takeIf { it.all { it is String } }
                                ?.lastOrNull() as String?
                            if (dateStr.isNullOrEmpty()) {
                                onItemClick(null)
                            } else {

                                settingsScreenViewModel.sendCommand(
                                    fogLampCommandType = FogLampCommandType.SetDate,
                                    params = listOf(dateStr),
                                    isShowToast = true
                                ) {
                                    if (it) {
                                        onItemClick(null)
                                    }
                                }
                            }
                        }

                        is BasicDialogParam.DismissButton -> onItemClick(null)
                        BasicDialogParam.OnDismissRequest -> onItemClick(null)
                        else -> onItemClick(null)
                    }

                }
            )
        }

        else -> {
            // Types without a dialog call onItemClick(null) during composition, so the request
            // closes at once.
            onItemClick(null)
        }
    }
}
