package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.R
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import aab.ru.foglamp.utils.toLong
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private fun LicenseDialogLambda10_1_0(
    onClick: (Any) -> Unit,
    checked: Boolean
) {
    // The checked state is carried in id through toLong, and the text is left empty.
    onClick(
        BasicDialogParam.ConfirmButton(
            text = "",
            id = checked.toLong()
        )
    )
}

@Composable
fun LicenseDialogLambda12(
    list: List<BasicDialogParam>,
    theme: IUITheme,
    onClick: (Any) -> Unit,
) {
    // Throws NoSuchElementException if the list holds no DismissButton; ListDialog adds a default
    // one before calling.
    val dismissButton =
        list.first { it is BasicDialogParam.DismissButton } as BasicDialogParam.DismissButton
    val text = dismissButton.value
    val textColor = dismissButton.color ?: theme.dialogButton
    val btnColors = ButtonDefaults.buttonColors(
        containerColor = theme.dialogBackground,
        contentColor = textColor,
    )
    // The click sends a fresh DismissButton with an empty value, not the one from the list.
    TextButton(
        onClick = { onClick(BasicDialogParam.DismissButton(value = "")) },
        colors = btnColors
    ) {
        Text(
            text,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
private fun ListDialogHorizontalDivider(
    themeApp: IUITheme,
    top: Dp = 0.dp,
    bottom: Dp = 0.dp
) {
    // Half alpha makes the divider lighter than the theme colour.
    HorizontalDivider(
        modifier = Modifier.padding(top = top, bottom = bottom),
        thickness = 1.dp,
        color = themeApp.divider.copy(alpha = 0.5f)
    )
}

@Composable
fun ListDialog(
    themeApp: IUITheme = ThemeDefault(),
    basicDialogParam: List<BasicDialogParam> = emptyList(),
    onClick: (Any) -> Unit = {},
) {
    // Parts missing from the given params fall back to defaults
    val listTmp = ArrayList<BasicDialogParam>()
    // Given params go in before any defaults, so first{} lookups always find the caller's entry,
    // and only the first entry of each type is used.
    listTmp.addAll(basicDialogParam)
    if (listTmp.none { it is BasicDialogParam.Title })
        listTmp.add(BasicDialogParam.Title(stringResource(R.string.select)))
    if (listTmp.none { it is BasicDialogParam.ListMessage })
        listTmp.add(
            BasicDialogParam.ListMessage(
                list = listOf("row 1", "row2"),
                selectedIndex = listOf(1)
            )
        )
    if (listTmp.none { it is BasicDialogParam.ConfirmButton })
        listTmp.add(BasicDialogParam.ConfirmButton(text = stringResource(R.string.ok)))
    if (listTmp.none { it is BasicDialogParam.DismissButton })
        listTmp.add(BasicDialogParam.DismissButton(value = stringResource(id = R.string.cancel)))

    // Duplicate indexes collapse in the set.
    val selectedIndexes =
        (listTmp.first { it is BasicDialogParam.ListMessage } as? BasicDialogParam.ListMessage)?.selectedIndex?.toSet()
            ?: emptySet()
    // rememberSaveable keeps the first selection across recomposition and recreation, so later
    // changes to the given selectedIndex do not reset what the user picked.
    val selectedIndexesState: MutableState<Set<Int>> =
        rememberSaveable { mutableStateOf(selectedIndexes) }

    // After the defaults above, this and the other lookups always find an entry, so their retNull
    // is always false.
    val title = listTmp.firstOrNull { it is BasicDialogParam.Title }
    val titleLambda = createNullOrComposable(
        retNull = title == null,
        composable = { ListDialogLambda10(list = listTmp, theme = themeApp) },
    )

    val listMessage = listTmp.firstOrNull { it is BasicDialogParam.ListMessage }
    val listMessageLambda = createNullOrComposable(
        retNull = listMessage == null,
        composable = {
            ListDialogLambda12(
                list = listTmp,
                theme = themeApp,
                selectedIndexesState = selectedIndexesState
            )
        },
    )

    // retNull is false here, which the !! on confirmLambda relies on.
    val confirmLambda = createNullOrComposable(
        retNull = false,
        composable = {
            ListDialogLambda13(
                list = listTmp,
                theme = themeApp,
                onClick = onClick,
                selectedIndexesState = selectedIndexesState
            )
        }
    )

    val dismissButton = listTmp.firstOrNull { it is BasicDialogParam.DismissButton }
    val dismissLambda = createNullOrComposable(
        retNull = dismissButton == null,
        composable = { ListDialogLambda15(list = listTmp, theme = themeApp, onClick = onClick) },
    )

    AlertDialog(
        onDismissRequest = { onClick(BasicDialogParam.OnDismissRequest) },
        confirmButton = confirmLambda!!,
        dismissButton = dismissLambda,
        title = titleLambda,
        text = listMessageLambda,
        containerColor = themeApp.dialogBackground,
    )
}

private fun ListDialogLambda7(selectedIndexesState: MutableState<Set<Int>>) =
    selectedIndexesState.value

@Composable
private fun ListDialogLambda10(
    list: List<BasicDialogParam>,
    theme: IUITheme
) {
    // Throws if no Title is present; ListDialog adds a default one before this runs.
    val title = list.first { it is BasicDialogParam.Title } as BasicDialogParam.Title
    Text(
        text = title.value,
        color = theme.dialogTextBlack,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.displaySmall,
    )
}
