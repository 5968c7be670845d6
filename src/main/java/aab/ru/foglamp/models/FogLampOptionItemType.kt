package aab.ru.foglamp.models

// Item list
enum class FogLampOptionItemType {
    // Нулевой тип
    RootNull,
    // Настройки противотуманок
    RootItemFogLamp,
    // - WiFi Настройки
    ItemWiFiSettings,
    /**
     * Declaration order is not display order. getListFogLampOptionItem uses its own per-group
     * lists, so ItemGearPadding is shown before ItemBatteryOptimizations there.
     * ItemWiFiSettingsApplyReset appears in none of those lists.
     */
    ItemWiFiSettingsApplyReset,
    // - Задержка переподключения к Wi-Fi
    ItemWiFiDelayReconnect,
    // - Попыток подключения к Wi-Fi
    ItemWiFiCountReconnect,
    // - Задержка отключения реле
    ItemDelayOffRelay,
    // - Скорость меньше 1/2/3
    ItemSpeedLessThan1,
    // - Угол более 1/2/3
    ItemAngleMoreThan1,
    // - Скорость меньше 1/2/3
    ItemSpeedLessThan2,
    // - Угол более 1/2/3
    ItemAngleMoreThan2,
    // - Скорость меньше 1/2/3
    ItemSpeedLessThan3,
    // - Угол более 1/2/3
    ItemAngleMoreThan3,
    // - Положение АКПП REVERSE
    ItemReverse,
    // - Авто вкл/выкл реле день/ночь
    ItemOnOffDayNight,
    // - Настройки противотуманок по умолчанию
    ItemSetFogLampSettingDefault,

    // Настройки приложения
    RootItemAPK,
    // - Оптимизатор батареи
    ItemBatteryOptimizations,
    // - Отступ справа
    ItemGearPadding,
    // - Позиция панели
    ItemGearPosition,
    // - Отступ иконки в меню справа
    ItemMenuItemRightPadding,
    // - Очистить кэш приложения
    ItemMenuClearCacheApp,

    // Доп настройки приложения
    RootItemAPKExtra,
    // - Авто вкл/выкл противотуманок
    ItemAutoControlFogLamp,
    // - Мастер первоначальной настройки
    ItemRunMasterWizard,

    // Для опытных пользователей
    RootItemExpertUser,
    // - Инженерное меню
    ItemEngineeringMenu,
    // - Кнопки на руле
    ItemSteeringWheelButtonClick,

    // Поддержка
    RootItemSupport,
    // - Лицензионное соглашение
    ItemLicenseAgreement,

    // Admin
    RootItemAdmin,
    // - Серийный номер
    ItemSetSerialNumber,
    // - Дата выпуска
    ItemSetDateManufacture,
    // - MAC Экрана
    ItemSetMAC,
    // - Сброс WiFi
    ItemResetWiFi,
    // - Сброс MAC Экрана
    ItemResetMAC,
    // - Движение автомобиля
    ItemAdminCarDriving

}
