package aab.ru.foglamp.screens.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MiscellaneousServices
import androidx.compose.material.icons.filled.NetworkWifi
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import aab.ru.foglamp.R
import aab.ru.foglamp.models.MenuActionType
import aab.ru.foglamp.models.PopupWindowMenuItem
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import aab.ru.foglamp.utils.appBuild
import aab.ru.foglamp.utils.appCopyright
import aab.ru.foglamp.utils.clnMainScreen
import kotlin.math.abs

/**
 * drawerState defaults to an open drawer, and gesturesEnabled is handed to ModalNavigationDrawer
 * unchanged. currentScreenName only gates two menu items. onMenuItemClick receives a
 * MenuActionType value, typed as Any, from enabled action rows and from the screenshot button.
 */
@Composable
fun MenuNavigationDrawerUI(
    themeApp: IUITheme = ThemeDefault(),
    graphicsLayer: GraphicsLayer? = null,
    drawerState: DrawerState = rememberDrawerState(initialValue = DrawerValue.Open),
    gesturesEnabled: Boolean = true,
    currentScreenName: String = "",
    onMenuItemClick: (menuItemEnum: Any) -> Unit = { },
    content: @Composable () -> Unit = { },
) {

    // The firmware-update and settings items are enabled only when the caller passes a name equal
    // to clnMainScreen; on any other screen they render greyed and ignore clicks.
    val enableMenuItemFogLamp = currentScreenName == clnMainScreen

    // stringResource is composable, so this list is recreated whenever the function recomposes,
    // and its order is the display order. Items tagged 100 or 200 form a group: the MenuExpanded
    // entry with that tag is the header, and every other entry with the same tag is shown only
    // while that group is open.
    val items = listOf(
        PopupWindowMenuItem(
            name = stringResource(R.string.menu_Service),
            menuActionType = MenuActionType.MenuSection,
        ),
        PopupWindowMenuItem(
            imageVector = Icons.Filled.RestartAlt,
            name = stringResource(R.string.menu_ServiceRestart),
            menuActionType = MenuActionType.MenuServiceRestart,
        ),
        PopupWindowMenuItem(
            imageVector = Icons.Filled.StopCircle,
            name = stringResource(R.string.menu_ServiceStop),
            menuActionType = MenuActionType.MenuServiceStop,
        ),
        PopupWindowMenuItem(
            name = stringResource(R.string.menu_FogLamp),
            menuActionType = MenuActionType.MenuSection,
        ),
        PopupWindowMenuItem(
            imageVector = Icons.Filled.RestartAlt,
            name = stringResource(R.string.menu_FogLampRestart),
            menuActionType = MenuActionType.MenuFogLampRestart,
        ),
        PopupWindowMenuItem(
            name = stringResource(R.string.menu_general_option),
            menuActionType = MenuActionType.MenuSection,
        ),
        PopupWindowMenuItem(
            imageVector = Icons.Filled.Update,
            name = stringResource(R.string.menu_check_update_expanded),
            menuActionType = MenuActionType.MenuExpanded,
            tag = 100,
        ),
        PopupWindowMenuItem(
            imageVector = Icons.Filled.SystemUpdate,
            enable = enableMenuItemFogLamp,
            name = stringResource(R.string.menu_check_update_firmware),
            menuActionType = MenuActionType.MenuFirmwareUpdate,
            tag = 100,
        ),
        PopupWindowMenuItem(
            imageVector = Icons.Filled.SystemUpdateAlt,
            name = stringResource(R.string.menu_check_update),
            menuActionType = MenuActionType.MenuApkUpdate,
            tag = 100,
        ),
        PopupWindowMenuItem(
            imageVector = Icons.Filled.Android,
            name = stringResource(R.string.menu_settings_android_expanded),
            menuActionType = MenuActionType.MenuExpanded,
            tag = 200,
        ),
        PopupWindowMenuItem(
            imageVector = Icons.Filled.Settings,
            name = stringResource(R.string.menu_settings_android),
            menuActionType = MenuActionType.MenuSettingsAndroid,
            tag = 200,
        ),
        PopupWindowMenuItem(
            imageVector = Icons.Filled.NetworkWifi,
            name = stringResource(R.string.menu_settings_android_wifi),
            menuActionType = MenuActionType.MenuSettingsAndroidWiFi,
            tag = 200,
        ),
        PopupWindowMenuItem(
            imageVector = Icons.Filled.MiscellaneousServices,
            enable = enableMenuItemFogLamp,
            name = stringResource(R.string.menu_settings),
            menuActionType = MenuActionType.MenuSettings,
        ),
    )

    // Starts with the positive tag of every item, with duplicates merged by toSet, so groups 100
    // and 200 both begin collapsed. rememberSaveable builds the set only on first composition and
    // restores it after recreation, so it is not rebuilt from later changes to the items list.
    val expandedMenuGroup: MutableState<Set<Int>> =
        rememberSaveable { mutableStateOf(buildList { items.forEach { add(it.tag) } }.toSet()) }

    // Applied to the whole ModalNavigationDrawer, so both the drawer sheet and the screen content
    // pass through this draw step.
    val modifier = Modifier.drawWithContent {
        // record only captures the drawing into the layer and puts nothing on the canvas;
        // drawLayer is what makes it visible. Both calls are needed, and afterwards the layer
        // holds the latest drawn frame of the drawer and content.
        if (graphicsLayer != null) {
            // call record to capture the content in the graphics layer
            graphicsLayer.record {
                // draw the contents of the composable into the graphics layer
                this@drawWithContent.drawContent()
            }
            // draw the graphics layer on the visible canvas
            drawLayer(graphicsLayer)
        } else {
            // Without a layer the content is drawn directly, exactly as if this modifier were
            // absent.
            drawContent()
        }
    }

    // The drawer sheet goes in drawerContent; the caller's content goes in the trailing lambda and
    // lies beneath the drawer.
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(
                drawerContainerColor = themeApp.windowBackgroundWhite,
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(horizontal = 16.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // IntrinsicSize.Max sizes the row to its tallest child. This gives the
                        // fillMaxHeight boxes on both sides a bounded height, so their icons
                        // center against the title text.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Max)
                                .padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 16.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight(),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    painter = painterResource(id = R.drawable.ic_launcher_foreground),
                                    contentDescription = stringResource(id = R.string.contentDescriptionLogo),
                                    modifier = Modifier.size(56.dp),
                                    tint = themeApp.iconLogoLight.shimmerBackground(themeApp.iconLogo),
                                )
                            }
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(IntrinsicSize.Max)
                                    .padding(
                                        start = 16.dp,
                                        end = 16.dp,
                                    ),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    text = stringResource(id = R.string.menu_title),
                                    modifier = Modifier.fillMaxWidth(),
                                    color = themeApp.actionBarDefaultTitle,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Start,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.titleLarge,
                                )

                                Text(
                                    text = appBuild(),
                                    modifier = Modifier.fillMaxWidth(),
                                    color = themeApp.actionBarDefaultSubtitle,
                                    textAlign = TextAlign.Start,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                            }
                            // A tap sends MenuScreenShot and a long press sends
                            // MenuScreenShotCurrent. Unlike menu rows, neither goes through an
                            // enable check, so both work on every screen.
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .combinedClickable(
                                        onLongClick = {
                                            onMenuItemClick(MenuActionType.MenuScreenShotCurrent)
                                        },
                                        onClick = {
                                            onMenuItemClick(MenuActionType.MenuScreenShot)
                                        },
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.PhotoCamera,
                                    contentDescription = stringResource(id = R.string.contentDescriptionTakeScreenshot),
                                    modifier = Modifier.size(32.dp),
                                    tint = themeApp.actionBarDefaultSubtitle,
                                )
                            }
                        }

                        HorizontalDivider(color = themeApp.divider)

                        // Entries render in list order, and each takes one of four paths by its
                        // menuActionType. Disabled entries use the subtitle colour for their label
                        // instead of the title colour.
                        items.forEach { menuItem ->
                            val textColor =
                                if (menuItem.enable) themeApp.actionBarDefaultTitle else themeApp.actionBarDefaultSubtitle

                            // itemMenu is captured so the action branch can forward this exact
                            // action value when its row is clicked.
                            when (val itemMenu = menuItem.menuActionType) {
                                MenuActionType.MenuSection -> {
                                    // Title Section
                                    Text(
                                        text = menuItem.name,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(16.dp),
                                        color = themeApp.windowBackgroundWhiteBlueHeader,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                }

                                MenuActionType.MenuNone -> {
                                    // Menu Nothing
                                    // не выводим в меню...
                                }

                                // A group header only toggles its group in expandedMenuGroup. It
                                // never calls onMenuItemClick and ignores its enable flag.
                                MenuActionType.MenuExpanded -> {
                                    // a group is expanded once its tag is stored negated
                                    val expanded: Boolean = !expandedMenuGroup.value.contains(menuItem.tag)

                                    // Null when the item has no imageVector, in which case the
                                    // drawer item is drawn without an icon.
                                    val icon: (@Composable() (() -> Unit)?)? =
                                        menuItem.imageVector?.let {
                                            {
                                                Icon(
                                                    imageVector = it,
                                                    contentDescription = menuItem.contentDescription,
                                                    tint = themeApp.actionBarDefaultIcon,
                                                )
                                            }
                                        }

                                    // selected is always false below, so only
                                    // unselectedContainerColor takes effect.
                                    val colors = NavigationDrawerItemDefaults.colors(
                                        selectedContainerColor = themeApp.dialogButtonSelector,
                                        unselectedContainerColor = themeApp.windowBackgroundWhite,
                                    )

                                    NavigationDrawerItem(
                                        label = {
                                            Text(
                                                text = menuItem.name,
                                                modifier = Modifier.fillMaxWidth(),
                                                color = themeApp.actionBarDefaultTitle,
                                                overflow = TextOverflow.Ellipsis,
                                                style = MaterialTheme.typography.titleMedium,
                                            )
                                        },
                                        selected = false,
                                        onClick = {
                                            expandedMenuGroup.value = expandedMenuGroup.value.run {
                                                // переключаем видимость групп меню
                                                val tagMenuItem = menuItem.tag
                                                // Negates each element whose absolute value equals
                                                // the header's tag, so the same click opens and
                                                // closes the group. Example: clicking the header of
                                                // 100 turns {100, 200} into {-100, 200}, and a
                                                // second click gives {100, 200} again. A tag of 0
                                                // stays 0 under negation, so a group tagged 0 can
                                                // never read as open. Assigning the new Set to the
                                                // MutableState recomposes the headers and rows that
                                                // read it.
                                                tagMenuItem.let {
                                                    this.map { tagPointer: Int ->
                                                        if (abs(tagPointer) == it) {
                                                            -tagPointer
                                                        } else {
                                                            tagPointer
                                                        }
                                                    }.toSet()
                                                }
                                            }
                                        },
                                        icon = icon,
                                        badge = {
                                            Icon(
                                                imageVector = if (expanded)
                                                    Icons.Filled.KeyboardArrowDown
                                                else
                                                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                                contentDescription = menuItem.contentDescriptionRight,

                                                tint = themeApp.actionBarDefaultIcon,
                                            )
                                        },
                                        colors = colors,
                                    )
                                }

                                else -> {
                                    // the item belongs to an expanded group when its tag is stored negated
                                    val groupExpanded =
                                        (expandedMenuGroup.value.firstOrNull { abs(it) == menuItem.tag } ?: 0) < 0

                                    // Rows of an open group are indented by 16dp; every other
                                    // visible row sits flush with the headers.
                                    val padding = if (groupExpanded) 16.dp else 0.dp

                                    // A tag of 1 shows the row regardless of any group. A row
                                    // tagged 100 stays hidden while the set holds 100 and appears
                                    // once a header click turns that into -100. A lookup miss
                                    // falls back to 0, which counts as closed.
                                    val visible = menuItem.tag == 1 || groupExpanded

                                    // Rows slide in and out with an animation when visible flips,
                                    // and they are removed from composition once fully hidden.
                                    AnimatedVisibility(
                                        visible = visible,
                                    ) {

                                        // A disabled row tints its icon with the same greyed
                                        // textColor as its label; an enabled row uses the normal
                                        // icon colour.
                                        val icon: (@Composable() (() -> Unit)?)? =
                                            menuItem.imageVector?.let {
                                                {
                                                    Icon(
                                                        imageVector = it,
                                                        contentDescription = menuItem.contentDescription,
                                                        tint = if (menuItem.enable) themeApp.actionBarDefaultIcon else textColor,
                                                    )
                                                }
                                            }
                                        val colors = NavigationDrawerItemDefaults.colors(
                                            selectedContainerColor = themeApp.dialogButtonSelector,
                                            unselectedContainerColor = themeApp.windowBackgroundWhite,
                                        )

                                        // Disabled rows still respond to taps at the UI level; the
                                        // enable check inside onClick is what drops the action.
                                        NavigationDrawerItem(
                                            label = {
                                                Text(
                                                    text = menuItem.name,
                                                    modifier = Modifier.fillMaxWidth(),
                                                    color = textColor,
                                                    overflow = TextOverflow.Ellipsis,
                                                    style = MaterialTheme.typography.titleMedium,
                                                )
                                            },
                                            selected = false,
                                            onClick = {
                                                // клик по нижнему уровню меню
                                                // действие
                                                if (menuItem.enable) {
                                                    // The firmware-update and settings rows reach this
                                                    // call only on the main screen, because their enable
                                                    // flag comes from enableMenuItemFogLamp.
                                                    onMenuItemClick(itemMenu)
                                                }
                                            },
                                            modifier = Modifier.padding(start = padding),
                                            icon = icon,
                                            colors = colors,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Sits outside the scroll column, so it is always visible at the bottom of the
                    // sheet. The trademark string is passed to appCopyright as companyInfo.
                    Text(
                        text = appCopyright(companyInfo = stringResource(id = R.string.trademark)),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp, bottom = 8.dp),
                        color = themeApp.windowBackgroundWhiteGrayText2,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        },
        modifier = modifier,
        drawerState = drawerState,
        gesturesEnabled = gesturesEnabled,
    ) {
        // The screen content is drawn under the drawer and, through the modifier above, also goes
        // into the graphics layer when one is given.
        content()
    }
}
