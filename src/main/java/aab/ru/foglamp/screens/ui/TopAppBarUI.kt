/*
 * Draws a centered top app bar that shows the app name and the current screen's title, using the
 * colors from the given theme. In portrait the two texts are stacked in a column; in any other
 * orientation they sit side by side in a row, with larger type and a larger icon. The navigation
 * icon opens or closes the drawer on a root screen and goes back in the stack on any other screen.
 * After either action it passes the same ScreenInfoNavigation to the optional onClick.
 */
package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.R
import aab.ru.foglamp.models.ScreenInfoNavigation
import aab.ru.foglamp.screens.ui.themes.IUITheme
import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.github.terrakok.modo.stack.DefaultStackScreen
import com.github.terrakok.modo.stack.back
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller supplies scope because opening and closing the drawer are suspend calls. Leaving
 * onClick null skips the callback, but the drawer or back action still runs.
 */
@Composable
fun TopBar(
    themeApp: IUITheme,
    screenInfoNavigation: ScreenInfoNavigation,
    stackNavigation: DefaultStackScreen,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onClick: ((Any) -> Unit)? = null,
) {
    // Orientation is read here and checked twice below, once to pick the title layout and once to
    // pick the icon size. Only ORIENTATION_PORTRAIT takes the portrait branch; landscape and
    // undefined both use the row layout.
    val configuration = LocalConfiguration.current

    // These colors only cover the bar's background and its default title color. Each Text below
    // sets its own color, so the subtitle still gets actionBarDefaultSubtitle.
    val topAppBarColors: TopAppBarColors = TopAppBarDefaults.topAppBarColors(
        containerColor = themeApp.actionBarDefault,
        titleContentColor = themeApp.actionBarDefaultTitle
    )

    CenterAlignedTopAppBar(
        title = {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(id = R.string.app_name),
                        color = themeApp.actionBarDefaultTitle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        text = stringResource(id = screenInfoNavigation.title),
                        color = themeApp.actionBarDefaultSubtitle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the app name whatever width is left after the spacer and
                    // the subtitle. If space runs short, the app name is cut with an ellipsis
                    // first, because the subtitle keeps its natural width.
                    Text(
                        modifier = Modifier.weight(1f),
                        text = stringResource(id = R.string.app_name),
                        color = themeApp.actionBarDefaultTitle,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.displayMedium
                    )
                    Spacer(Modifier.width(8.dp))
                    // The subtitle may wrap to two lines here, while in portrait it stays on one.
                    // With TextAlign.End, a wrapped subtitle lines up against the bar's right
                    // side.
                    Text(
                        modifier = Modifier.wrapContentWidth(),
                        text = stringResource(id = screenInfoNavigation.title),
                        color = themeApp.actionBarDefaultSubtitle,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.headlineMedium
                    )
                }
            }
        }, navigationIcon = {
            val onNavClick: () -> Unit = remember(screenInfoNavigation, scope, drawerState, onClick, stackNavigation) {
                {
                    // The lambda is remembered with all five captured values as keys. If any of
                    // them changes, the lambda is rebuilt, so it never keeps using an old screen
                    // or an old drawer state.
                    if (screenInfoNavigation.isRoot) {
                        // Root screen toggles the navigation drawer instead of going back
                        scope.launch {
                            // The check reads the drawer's current state, so pressing the icon
                            // toggles it: a closed drawer opens and an open one closes.
                            if (drawerState.isClosed) drawerState.open() else drawerState.close()
                        }
                        // launch returns right away, so onClick runs before the drawer finishes
                        // opening or closing.
                        onClick?.invoke(screenInfoNavigation)
                    } else {
                        // back() runs before onClick, but the callback still gets the
                        // screenInfoNavigation this lambda captured, which describes the screen
                        // being left.
                        stackNavigation.back()
                        onClick?.invoke(screenInfoNavigation)
                    }
                }
            }
            IconButton(onClick = onNavClick) {
                Icon(
                    imageVector = screenInfoNavigation.iconID,
                    contentDescription = stringResource(screenInfoNavigation.contentDescriptionID),
                    modifier = Modifier.size(
                        when (configuration.orientation) {
                            // The icon is 24 dp in portrait and 48 dp in every other orientation,
                            // matching the larger landscape text styles.
                            Configuration.ORIENTATION_PORTRAIT -> 24.dp
                            else -> 48.dp
                        }
                    ),
                    tint = themeApp.actionBarDefaultIcon
                )
            }
        }, actions = {}, colors = topAppBarColors
    )
}
