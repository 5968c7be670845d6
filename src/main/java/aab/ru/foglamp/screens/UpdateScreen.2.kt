package aab.ru.foglamp.screens

import aab.ru.foglamp.R
import aab.ru.foglamp.common.update.model.common.Download
import aab.ru.foglamp.screens.ui.ExtendedFloatingActionButton
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import aab.ru.foglamp.utils.logE

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import androidx.compose.foundation.layout.Spacer

import kotlin.Triple

/**
 * Maps the download state to a status line, a button title and a mode, then lays them out centred
 * and scrollable.
 */
@Composable
private fun Content(
    themeApp: IUITheme = ThemeDefault(),
    stateUpdate: Download = Download.Unknown,
    onButtonClick: (Any) -> Unit = {}
) {
    // status text, button title, mode (0 = check, 1 = in progress, 2 = install)
    val res = when (stateUpdate) {
        // Unknown and Available both show an empty status line and the check button.
        Download.Unknown, Download.Available -> Triple("", stringResource(id = R.string.update_check), 0)
        is Download.Progress -> Triple(stateUpdate.status, "", 1)
        is Download.Finished -> Triple(stateUpdate.status, stringResource(id = R.string.update_install), 2)
        is Download.Done -> Triple(stateUpdate.status, stringResource(id = R.string.update_check), 0)
        is Download.Error -> Triple(stateUpdate.message, stringResource(id = R.string.update_check), 0)
    }

    // This runs on every recomposition, not once per state change.
    logE("!Update :: ${res.first}, ${res.second}, ${res.third}")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            modifier = Modifier.fillMaxWidth(),
            text = res.first,
            fontWeight = FontWeight.Bold,
            color = themeApp.actionBarDefaultTitle,
            style = MaterialTheme.typography.headlineLarge,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
        )

        // Only mode 1 shows the bar. It is given no progress value, so it animates without showing
        // how far the download has got.
        if (res.third == 1) {
            Spacer(modifier = Modifier
                .fillMaxWidth()
                .height(6.dp))
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp)),
                color = themeApp.dialogLineProgressBackground,
                trackColor = themeApp.dialogLineProgress,
            )
        }

        Spacer(modifier = Modifier
            .fillMaxWidth()
            .height(16.dp))
        // The button is hidden while downloading, so onButtonClick never receives mode 1.
        if (res.third != 1) {
            // The callback gets the mode as an Int: 0 asks for a check, 2 asks for an install.
            ExtendedFloatingActionButton(
                theme = themeApp,
                title = res.second,
                onClick = { onButtonClick(res.third) })
        }
    }
}
