package aab.ru.foglamp.models

enum class MenuActionType {
    MenuNone, MenuSection, MenuExpanded,
    MenuSettings, MenuSettingsAndroid, MenuSettingsAndroidWiFi, MenuSettingsEngineering,
    MenuServiceRestart, MenuServiceStop, MenuFogLampRestart,
    MenuApkUpdate, MenuFirmwareUpdate,
    MenuScreenShot, MenuScreenShotCurrent
}
