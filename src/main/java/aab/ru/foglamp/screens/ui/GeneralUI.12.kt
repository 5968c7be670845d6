package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.screens.ui.themes.IUITheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A caller-supplied modifier replaces this default entirely, so full width, intrinsic height and
 * padding are lost unless the caller repeats them.
 */
@Composable
fun Loading(
    themeApp: IUITheme,
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .height(IntrinsicSize.Max)
        .padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 16.dp),
    text: String) {
    // Center arrangement keeps the indicator and label together as one centred group.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        CircularProgressIndicator(color = themeApp.dialogLineProgressBackground, trackColor = themeApp.dialogLineProgress)
        Column(modifier = Modifier
            .height(IntrinsicSize.Max)
            .padding(start = 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // With softWrap false the text never wraps, so maxLines = 2 only takes effect on
            // explicit line breaks; a long single line is cut off with an ellipsis.
            Text(text = text, color = themeApp.actionBarDefaultTitle, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 2,
                style = MaterialTheme.typography.headlineLarge)
        }
    }
}
