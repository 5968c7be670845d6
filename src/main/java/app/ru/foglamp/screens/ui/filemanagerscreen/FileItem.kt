package app.ru.foglamp.screens.ui.filemanagerscreen

import aab.ru.foglamp.models.filemanager.FLFile
import aab.ru.foglamp.models.filemanager.FLFileType
import aab.ru.foglamp.screens.ui.themes.IUITheme
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Draws the item at index in items; an index outside the list throws.
 */
@Composable
internal fun LazyItemScope.FileItem(
    items: List<FLFile>,
    index: Int,
    theme: IUITheme,
    shape: RoundedCornerShape,
    selectedFile: MutableState<String>,
    onItemClick: (Any?) -> Unit
) {
    val file = items[index]
    val colors = CardDefaults.cardColors(
        containerColor = Color.Transparent,
        contentColor = theme.getWindowBackgroundWhiteBlueHeader(),
        disabledContainerColor = theme.getCheckboxSquareDisabled(),
        disabledContentColor = theme.getCheckboxSquareDisabled()
    )
    val strokeDp = 0.dp
    val strokeColor = Color.Transparent
    // A zero width transparent stroke draws no visible border.
    val stroke = BorderStroke(
        width = strokeDp,
        color = strokeColor
    )
    // The clip comes before clickable, so the ripple stays inside the rounded shape.
    val modifier = Modifier
        .height(96.dp)
        .fillMaxWidth()
        .clip(shape)
    val interactionSource = remember { MutableInteractionSource() }
    val rippleIndication = remember {
        ripple(
            bounded = true,
            color = theme.getDialogButton()
        )
    }
    // Keyed on file, selectedFile and onItemClick so that a reused slot never runs a lambda
    // holding the previous item's file.
    val onClick = remember(file, selectedFile, onItemClick) {
        {
            // Only plain files can be selected; every item still reports the click
            if (file.fileType == FLFileType.File) {
                selectedFile.value = file.path
            }
            // Directories and other types reach onItemClick without changing selectedFile.
            onItemClick(file)
        }
    }
    val clickableModifier = modifier.clickable(
        interactionSource = interactionSource,
        indication = rippleIndication,
        enabled = true,
        onClick = onClick,
    )
    Card(
        modifier = clickableModifier,
        shape = shape,
        colors = colors,
        border = stroke
    ) {
        FileCardContent(file, theme)
    }
    // The divider sits outside the Card, so it is not clipped and does not react to clicks.
    HorizontalDivider(
        modifier = Modifier,
        thickness = 1.dp,
        color = theme.getDivider().copy(alpha = 0.5f)
    )
}
