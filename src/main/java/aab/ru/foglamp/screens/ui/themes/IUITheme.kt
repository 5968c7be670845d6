/*
 * Defines a UI theme as an interface in which every member has a default getter. An implementing
 * class therefore gets a full dark palette for logo, fog state, action bar, dialogs, header,
 * checkboxes, radio buttons, input fields and popup menu, plus one text size, and can override any
 * single value on its own. Colours are hex literals passed to colorHexToColor on every read, and
 * both the names and isDarkTheme report a dark theme.
 */
package aab.ru.foglamp.screens.ui.themes

import aab.ru.foglamp.utils.colorHexToColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

interface IUITheme {
    /**
     * themeName and themeConst return the same text by default, and an implementation can override
     * them separately.
     */
    val themeName: String get() = "Dark"
    val themeConst: String get() = "Dark"

    val iconLogo: Color get() = "#50C43D".colorHexToColor()
    val iconLogoLight: Color get() = "#50FF3D".colorHexToColor()

    /**
     * These use the same hex values as iconLogo and iconLogoLight, but they are separate
     * properties, so overriding one pair leaves the other unchanged.
     */
    val fogOnColor: Color get() = "#50C43D".colorHexToColor()
    val fogMiddleColor: Color get() = "#50FF3D".colorHexToColor()

    val listSelectorSDK21: Color get() = "#E6F7FF".colorHexToColor()
    val actionBarDefault: Color get() = "#212D3B".colorHexToColor()
    val windowBackgroundWhiteBlackText: Color get() = "#FFFFFF".colorHexToColor()
    val windowBackgroundGray: Color get() = "#151E27".colorHexToColor()
    val actionBarDefaultTitle: Color get() = "#FFFFFF".colorHexToColor()
    val actionBarDefaultSubtitle: Color get() = "#8B97A2".colorHexToColor()
    val actionBarDefaultIcon: Color get() = "#FFFFFF".colorHexToColor()
    /**
     * HeaderItemContent uses this as the selected chip's container colour, with
     * windowBackgroundWhiteBlueHeader for its text.
     */
    val dialogLineProgressBackground: Color get() = "#314352".colorHexToColor()
    val dialogLineProgress: Color get() = "#5E9DD4".colorHexToColor()
    val dialogBackground: Color get() = "#212D3B".colorHexToColor()
    val dialogTextBlack: Color get() = "#F6F6F6".colorHexToColor()
    val dialogButton: Color get() = "#64B5EF".colorHexToColor()
    val dialogTextRed: Color get() = "#EE686F".colorHexToColor()
    val dialogButtonSelector: Color get() = "#324156".colorHexToColor()
    //  Header bar
    val windowBackgroundWhiteBlueHeader: Color get() = "#79C4FC".colorHexToColor()
    /**
     * GrayText, GrayText2, GrayText4, HintText and radioBackground share one hex value, as do
     * windowBackgroundWhiteBlueHeader and ValueText, yet each can be overridden independently.
     */
    val windowBackgroundWhiteGrayText2: Color get() = "#7D8B99".colorHexToColor()
    val windowBackgroundWhite: Color get() = "#1D2733".colorHexToColor()
    val windowBackgroundWhiteGrayText4: Color get() = "#7D8B99".colorHexToColor()
    val windowBackgroundWhiteValueText: Color get() = "#79C4FC".colorHexToColor()

    val divider: Color get() = "#808080".colorHexToColor()
    /**
     * HeaderItemContent draws unselected chips with this colour at 5% alpha for the background and
     * 10% alpha for the selected container.
     */
    val chats_actionBackground: Color get() = "#5FA3DE".colorHexToColor()
    val chats_actionIcon: Color get() = "#FFFFFF".colorHexToColor()
    val windowBackgroundWhiteGrayText: Color get() = "#7D8B99".colorHexToColor()

//  CheckBox
    val checkboxSquareUnchecked: Color get() = "#546679".colorHexToColor()
    val checkboxSquareDisabled: Color get() = "#445362".colorHexToColor()
    val checkboxSquareBackground: Color get() = "#64B5E5".colorHexToColor()
    val checkboxSquareCheck: Color get() = "#FFFFFF".colorHexToColor()
//  Radio Button
    val radioBackgroundChecked: Color get() = "#64B5EF".colorHexToColor()
    val radioBackground: Color get() = "#7D8B99".colorHexToColor()
    val chat_inBubble: Color get() = "#232E3B".colorHexToColor()
    val chat_outBubble: Color get() = "#3E618A".colorHexToColor()

    val dialogIcon: Color get() = "#8B9BAA".colorHexToColor()

//  Custom Input Field
    val windowBackgroundWhiteHintText: Color get() = "#7D8B99".colorHexToColor()
    val windowBackgroundWhiteInputField: Color get() = "#485B6F".colorHexToColor()
    val windowBackgroundWhiteInputFieldActivated: Color get() = "#6EB2EF".colorHexToColor()

//  PopupMenuItem
    val actionBarDefaultSubmenuBackground: Color get() = "#293849".colorHexToColor()
    val actionBarDefaultSubmenuItem: Color get() = "#FFFFFF".colorHexToColor()
    /**
     * The only non-colour value here, given in sp so it follows the user's font scale.
     */
    val textSizePopupWindowMenuItem: TextUnit get() = 20.sp

    val windowBackgroundBSOD: Color get() = "#0177d7".colorHexToColor()
    val windowTextBSOD: Color get() = "#F7F8F7".colorHexToColor()

    /**
     * Defaults to true, consistent with themeName, and it stays true unless an implementation
     * overrides it too.
     */
    val isDarkTheme: Boolean get() = true
}
