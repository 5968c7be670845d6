package aab.ru.foglamp.screens.ui.themes

import aab.ru.foglamp.utils.colorHexToColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Dark palette by default; a theme overrides only what differs. Each property is a getter with no
 * backing field, so every read calls colorHexToColor again.
 */
internal interface IUITheme {
    val themeName: String get() = "Dark"
    val themeConst: String get() = "Dark"

    val iconLogo: Color get() = colorHexToColor("#50C43D")
    val iconLogoLight: Color get() = colorHexToColor("#50FF3D")

    val fogOnColor: Color get() = colorHexToColor("#50C43D")
    val fogMiddleColor: Color get() = colorHexToColor("#50FF3D")

    val listSelectorSDK21: Color get() = colorHexToColor("#E6F7FF")
    val actionBarDefault: Color get() = colorHexToColor("#212D3B")
    val windowBackgroundWhiteBlackText: Color get() = colorHexToColor("#FFFFFF")
    val windowBackgroundGray: Color get() = colorHexToColor("#151E27")
    val actionBarDefaultTitle: Color get() = colorHexToColor("#FFFFFF")
    val actionBarDefaultSubtitle: Color get() = colorHexToColor("#8B97A2")
    val actionBarDefaultIcon: Color get() = colorHexToColor("#FFFFFF")
    val dialogLineProgressBackground: Color get() = colorHexToColor("#314352")
    val dialogLineProgress: Color get() = colorHexToColor("#5E9DD4")
    val dialogBackground: Color get() = colorHexToColor("#212D3B")
    val dialogTextBlack: Color get() = colorHexToColor("#F6F6F6")
    val dialogButton: Color get() = colorHexToColor("#64B5EF")
    val dialogTextRed: Color get() = colorHexToColor("#EE686F")
    val dialogButtonSelector: Color get() = colorHexToColor("#324156")
    //  Header bar
    val windowBackgroundWhiteBlueHeader: Color get() = colorHexToColor("#79C4FC")
    /**
     * Several entries share one hex value but stay independent, so overriding one leaves the
     * others unchanged.
     */
    val windowBackgroundWhiteGrayText2: Color get() = colorHexToColor("#7D8B99")
    val windowBackgroundWhite: Color get() = colorHexToColor("#1D2733")
    val windowBackgroundWhiteGrayText4: Color get() = colorHexToColor("#7D8B99")
    val windowBackgroundWhiteValueText: Color get() = colorHexToColor("#79C4FC")

    val divider: Color get() = colorHexToColor("#808080")
    /**
     * Unselected settings headers derive their 5% and 10% alpha fills from this colour, so
     * changing it changes them too.
     */
    val chats_actionBackground: Color get() = colorHexToColor("#5FA3DE")
    val chats_actionIcon: Color get() = colorHexToColor("#FFFFFF")
    val windowBackgroundWhiteGrayText: Color get() = colorHexToColor("#7D8B99")

//  CheckBox
    val checkboxSquareUnchecked: Color get() = colorHexToColor("#546679")
    val checkboxSquareDisabled: Color get() = colorHexToColor("#445362")
    val checkboxSquareBackground: Color get() = colorHexToColor("#64B5E5")
    val checkboxSquareCheck: Color get() = colorHexToColor("#FFFFFF")
//  Radio Button
    val radioBackgroundChecked: Color get() = colorHexToColor("#64B5EF")
    val radioBackground: Color get() = colorHexToColor("#7D8B99")
    val chat_inBubble: Color get() = colorHexToColor("#232E3B")
    val chat_outBubble: Color get() = colorHexToColor("#3E618A")

    val dialogIcon: Color get() = colorHexToColor("#8B9BAA")

//  Custom Input Field
    val windowBackgroundWhiteHintText: Color get() = colorHexToColor("#7D8B99")
    val windowBackgroundWhiteInputField: Color get() = colorHexToColor("#485B6F")
    val windowBackgroundWhiteInputFieldActivated: Color get() = colorHexToColor("#6EB2EF")

//  PopupMenuItem
    val actionBarDefaultSubmenuBackground: Color get() = colorHexToColor("#293849")
    val actionBarDefaultSubmenuItem: Color get() = colorHexToColor("#FFFFFF")
    val textSizePopupWindowMenuItem: TextUnit get() = 20.sp

    val windowBackgroundBSOD: Color get() = colorHexToColor("#0177d7")
    val windowTextBSOD: Color get() = colorHexToColor("#F7F8F7")

    /**
     * True to match the dark defaults above; a light theme must override this along with the
     * colours.
     */
    val isDarkTheme: Boolean get() = true
}
