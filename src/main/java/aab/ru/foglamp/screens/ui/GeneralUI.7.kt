package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.R
import aab.ru.foglamp.screens.ui.themes.IUITheme
import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Title row of the edit dialog: close button, optional title and confirm button.
@Composable
fun EditDialogTitleBar(
    onAction: (param: BasicDialogParam) -> Unit,
    paramList: List<BasicDialogParam>,
    configuration: Configuration,
    theme: IUITheme,
    textFieldValues: MutableState<List<GUITextFieldData>>
) {
    // The 64 dp height minus 8 dp of top and bottom padding leaves 48 dp for the row's content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = { onAction(BasicDialogParam.DismissButton("")) }
        ) {
            // The icon is 24 dp in portrait and 48 dp in any other orientation.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.close),
                modifier = Modifier.size(if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 24.dp else 48.dp),
                tint = theme.actionBarDefaultIcon
            )
        }
        Spacer(
            Modifier.width(16.dp)
        )
        // The condition is true when paramList holds no Title. The block below uses first, which
        // throws NoSuchElementException if no Title is present.
        createNullOrComposable(paramList.firstOrNull { it is BasicDialogParam.Title } == null) {
            // Weight 1f gives the title all width left between the spacers. Its font steps between
            // titleLarge and headlineSmall sizes on one line, then ellipsizes.
            Text(
                modifier = Modifier.weight(weight = 1f),
                text = (paramList.first { it is BasicDialogParam.Title } as BasicDialogParam.Title).value,
                color = theme.dialogTextBlack,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = MaterialTheme.typography.titleLarge.fontSize,
                    maxFontSize = MaterialTheme.typography.headlineSmall.fontSize
                ),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge
            )
        }?.invoke()
        Spacer(
            Modifier.width(16.dp)
        )
        createNullOrComposable(false) {
            // When this block runs, paramList must contain a ConfirmButton, or first throws
            // NoSuchElementException.
            val confirmButton = paramList.first { it is BasicDialogParam.ConfirmButton } as BasicDialogParam.ConfirmButton
            // The remembered lambda reads textFieldValues.value only on click, so it sends the
            // current field values even though it is cached.
            TextButton(
                onClick = remember(onAction, textFieldValues) {
                    {
                        onAction(
                            BasicDialogParam.ConfirmButton(
                                "",
                                values = textFieldValues.value.map { it.value }.toList()
                            )
                        )
                    }
                },
                enabled = confirmButton.enable,
                colors = ButtonDefaults.buttonColors(
                    containerColor = theme.dialogBackground,
                    contentColor = confirmButton.color ?: theme.dialogButton
                )
            ) {
                Text(
                    text = confirmButton.value,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.headlineMedium
                )
            }
        }?.invoke()
    }
}
