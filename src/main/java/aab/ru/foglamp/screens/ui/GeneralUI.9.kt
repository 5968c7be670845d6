package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.R
import aab.ru.foglamp.screens.ui.themes.IUITheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Shows the Wi-Fi search state: an icon, a title, an endless progress bar and the caller's status
 * line. Below them sits an optional manual-connect button, shown by default.
 */
@Composable
fun SearchWiFi(themeApp: IUITheme, status: String, showButtonManualWiFiConnect: Boolean = true, onButtonManualWiFiConnectClick: () -> Unit) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max)
                .padding(
                    start = 8.dp,
                    top = 16.dp,
                    end = 8.dp,
                    bottom = 16.dp
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.fillMaxHeight(),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.outline_wifi_24),
                    contentDescription = stringResource(R.string.contentDescriptionLogo),
                    modifier = Modifier.size(56.dp),
                    tint =
                        shimmerBackground(
                            themeApp.actionBarDefaultIcon,
                            themeApp.dialogLineProgress
                        )
                )
            }
            Column(
                modifier = Modifier
                    .wrapContentHeight()
                    .padding(
                        start = 16.dp,
                        top = 0.dp,
                        end = 0.dp,
                        bottom = 0.dp
                    ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.settings_wizard_search_connect),
                    modifier = Modifier
                        .fillMaxWidth(),
                    color = themeApp.actionBarDefaultTitle,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineLarge
                )
                // No progress value is passed, so the bar is indeterminate and keeps animating
                // while the search runs. The clip rounds its 8 dp corners.
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp)),
                    color = themeApp.dialogLineProgressBackground,
                    trackColor = themeApp.dialogLineProgress
                )
                // A single line with an ellipsis keeps the block's height fixed, so a long status
                // cannot push the button down or change the icon's centring.
                Text(
                    text = status,
                    modifier = Modifier
                        .fillMaxWidth(),
                    color = themeApp.actionBarDefaultSubtitle,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
        }
        // The spacer lives inside this branch, so hiding the button removes the 16 dp gap too.
        if(showButtonManualWiFiConnect) {
            Spacer(modifier = Modifier
                .fillMaxWidth()
                .height(16.dp))
            ExtendedFloatingActionButton(
                themeApp,
                text = stringResource(R.string.settings_wizard_connect_manual),
                onClick = onButtonManualWiFiConnectClick
            )
        }
    }
}
