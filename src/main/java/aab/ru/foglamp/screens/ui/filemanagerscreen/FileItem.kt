/*
 * Shows one entry of a lazy file list as a clickable, rounded card with a thin divider under it.
 * The entry is taken from the list by index. A click marks only plain files as selected by storing
 * their path in the shared selectedFile state, and it passes every clicked entry to onItemClick.
 * FileCardContent draws the inside of the card: the icon, then a column with the name and a
 * size-and-path line.
 */
package aab.ru.foglamp.screens.ui.filemanagerscreen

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
import android.graphics.drawable.Drawable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.graphics.drawable.toBitmap

@Composable
internal fun LazyItemScope.FileItem(
    items: List<FLFile>,
    index: Int,
    theme: IUITheme,
    shape: RoundedCornerShape,
    selectedFile: MutableState<String?>,
    onItemClick: (Any) -> Unit
) {
    // The index must lie within items, or the lookup throws.
    val file = items[index]
    // The container is transparent, so the list background shows through and only the ripple marks
    // a press.
    val colors = CardDefaults.cardColors(
        containerColor = Color.Transparent,
        contentColor = theme.windowBackgroundWhiteBlueHeader,
        disabledContainerColor = theme.checkboxSquareDisabled,
        disabledContentColor = theme.checkboxSquareDisabled
    )
    // A zero-width, transparent border means the card draws no visible outline.
    val strokeDp = 0.dp
    val strokeColor = Color.Transparent
    val stroke = BorderStroke(
        width = strokeDp,
        color = strokeColor
    )
    // Each card has a fixed height of 96dp, and clipping to the card shape keeps the ripple inside
    // the rounded corners.
    val modifier = Modifier
        .height(96.dp)
        .fillMaxWidth()
        .clip(shape)
    // The interaction source is remembered so that press state survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    // The ripple is bounded, so it stays within the clipped card area and uses the theme's dialog
    // button color.
    val rippleIndication = remember {
        ripple(
            bounded = true,
            color = theme.dialogButton
        )
    }
    // The click lambda is keyed on file, selectedFile and onItemClick, so it is rebuilt whenever
    // the row is recomposed with a new entry or a new callback.
    val onClick = remember(file, selectedFile, onItemClick) {
        {
            // Only plain files can be selected; every item still reports the click
            if (file.fileType == FLFileType.File) {
                // selectedFile holds a path, not an index. Clicking a directory or any other
                // non-file type leaves the earlier selection in place.
                selectedFile.value = file.path
            }
            onItemClick(file)
        }
    }
    val clickableModifier = modifier.clickable(
        interactionSource = interactionSource,
        indication = rippleIndication,
        enabled = true,
        onClick = onClick,
    )
    // The clickable modifier goes on the card itself, so the whole 96dp area responds to taps.
    Card(
        modifier = clickableModifier,
        shape = shape,
        colors = colors,
        border = stroke
    ) {
        FileCardContent(file, theme)
    }
    // A divider is drawn after every card at half the theme's divider alpha.
    HorizontalDivider(
        modifier = Modifier,
        thickness = 1.dp,
        color = theme.divider.copy(alpha = 0.5f)
    )
}

/**
 * The row inside a list card: the file's icon, its name, and below it the size and the path.
 */
@Composable
private fun FileCardContent(file: FLFile, theme: IUITheme) {
    // Padding of 16dp horizontally and 10dp vertically surrounds the 72dp icon, which leaves 76dp
    // for the vertical content.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // getIcon gives a resource id or a Drawable (a thumbnail or app icon, drawn untinted).
        when (val icon = file.getIcon()) {
            is Int -> Icon(painterResource(icon), null, Modifier.size(72.dp), tint = theme.actionBarDefaultIcon)
            is Drawable -> Icon(icon.toBitmap().asImageBitmap(), null, Modifier.size(72.dp), tint = Color.Unspecified)
        }
        // A 12dp gap separates the icon from the text column.
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all the width left over after the icon, so long names are
        // ellipsized instead of pushing out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = file.name,
                color = theme.windowBackgroundWhiteBlackText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.headlineMedium
            )
            // Empty parts are dropped before joining. For example, an empty size with the path
            // "/a" shows just "/a", and a size of "2 KB" with the path "/a" shows "2 KB  /a".
            Text(
                text = listOf(file.fileSize, file.getFullPath()).filter { it.isNotEmpty() }.joinToString("  "),
                color = theme.actionBarDefaultSubtitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
