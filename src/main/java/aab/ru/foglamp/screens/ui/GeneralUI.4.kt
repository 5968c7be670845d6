package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.screens.ui.themes.IUITheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Диалог выбора из списка.
 * Содержимое берётся из параметров: список строк, кнопка подтверждения и кнопка отмены.
 */
@Composable
fun ListDialog(
    params: List<BasicDialogParam>,
    theme: IUITheme,
    onResult: (BasicDialogParam) -> Unit,
) {
    // Seeded once from the first ListMessage; without a remember key, later changes to params keep
    // the user's current selection. Every ListMessage, ConfirmButton and DismissButton lookup
    // throws if that param is missing. toSet drops duplicate indices.
    var selected by remember {
        mutableStateOf(
            (params.first { it is BasicDialogParam.ListMessage } as BasicDialogParam.ListMessage)
                .selectedIndex.toSet()
        )
    }

    // Tapping outside or pressing back reports the same empty DismissButton as the cancel button.
    AlertDialog(
        onDismissRequest = { onResult(BasicDialogParam.DismissButton(value = "")) },
        containerColor = theme.dialogBackground,
        text = {
            val message = params.first { it is BasicDialogParam.ListMessage } as BasicDialogParam.ListMessage
            val (items, selectedIndex) = Pair(message.value, message.selectedIndex)
            val indexed = items.mapIndexed { index, text -> Pair(index, text) }
            // не больше одного выбранного элемента - выбор одного значения
            val singleChoice = selectedIndex.size <= 1
            val shape = RoundedCornerShape(8.dp)
            val listState = rememberLazyListState()

            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                state = listState,
            ) {
                // Rows are keyed by position, so keys stay unique even when item texts repeat.
                items(indexed, key = { it.first }) { (index, text) ->
                    val isSelected = index in selected
                    // clip comes before background and clickable so both the highlight and the
                    // ripple follow the rounded shape. padding comes after clickable so the padded
                    // area is also tappable.
                    Text(
                        text = text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .background(
                                if (isSelected) theme.dialogButton.copy(alpha = 0.2f)
                                else theme.dialogBackground
                            )
                            .clickable {
                                // Single mode replaces the selection, so tapping the selected row
                                // keeps it selected. Multi mode toggles, and removing the last
                                // index disables confirm.
                                selected = when {
                                    // singleChoice comes from the initial selectedIndex size: 0 or
                                    // 1 preselected gives single choice, so a multi-choice list
                                    // must start with at least two indices.
                                    singleChoice -> setOf(index)
                                    isSelected -> selected - index
                                    else -> selected + index
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        },
        confirmButton = {
            val button = params.first { it is BasicDialogParam.ConfirmButton } as BasicDialogParam.ConfirmButton
            val value = button.value
            val colors = ButtonDefaults.buttonColors(
                containerColor = theme.dialogBackground,
                contentColor = button.color ?: theme.dialogButton,
            )
            TextButton(
                onClick = {
                    onResult(BasicDialogParam.ConfirmButton(value = "", selectedIndex = selected.toList()))
                },
                enabled = selected.isNotEmpty(),
                colors = colors,
            ) {
                Text(
                    text = value,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        },
        dismissButton = {
            val button = params.first { it is BasicDialogParam.DismissButton } as BasicDialogParam.DismissButton
            val value = button.value
            val colors = ButtonDefaults.buttonColors(
                containerColor = theme.dialogBackground,
                contentColor = button.color ?: theme.dialogButton,
            )
            TextButton(
                onClick = { onResult(BasicDialogParam.DismissButton(value = "")) },
                colors = colors,
            ) {
                Text(
                    text = value,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        },
    )
}
