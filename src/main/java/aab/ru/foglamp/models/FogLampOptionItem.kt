/*
 * Builds the flat, ordered list of settings-screen items, plus a few label lists derived from it.
 * getListFogLampOptionItem pairs each group's string-array resource with a list of item types.
 * Each label becomes an item whose parent is the group's first type and whose position is its
 * place in the list. getListSpeedLessThanAngleMoreThan rebuilds that list and filters it by type,
 * while the steering-wheel helpers read names from EcarxKeyInfo. No state is kept between calls,
 * so every call reads the resources again.
 */
package aab.ru.foglamp.models

import aab.ru.foglamp.BuildConfig
import aab.ru.foglamp.R
import aab.ru.foglamp.receivers.EcarxKeyInfo
import android.content.Context

// Элемент списка настроек
data class FogLampOptionItem(
    val id: FogLampOptionItemType,
    val idParent: FogLampOptionItemType = FogLampOptionItemType.RootNull,
    val name: String = "",
    val value: Any? = null,
    val position: Int = 0,
    val clickable: Boolean = true,
    val index: Int = -1
) {

    companion object {
        /**
         * This is a getter, so BuildConfig.arrCode.size is read on every access; a non-zero size
         * adds the admin group.
         */
        private val countCode: Int
            get() = BuildConfig.arrCode.size

        // Список акпп позиция
        fun getListAKPPPosition(context: Context): List<String> {
            // Labels are returned in the resource array's order.
            val res = context.resources
            return res.getStringArray(R.array.settingscreen_akpp_position).toList()
        }

        // Скорость меньше, Угол более
        fun getListSpeedLessThanAngleMoreThan(context: Context): List<String> {
            // Labels come back in the order of the full item list, not of the type list below, so
            // with the current groups they run speed 1, angle 1, speed 2 and so on.
            return getListFogLampOptionItem(context).filter {
                listOf(
                    FogLampOptionItemType.ItemSpeedLessThan1,
                    FogLampOptionItemType.ItemAngleMoreThan1,
                    FogLampOptionItemType.ItemSpeedLessThan2,
                    FogLampOptionItemType.ItemAngleMoreThan2,
                    FogLampOptionItemType.ItemSpeedLessThan3,
                    FogLampOptionItemType.ItemAngleMoreThan3
                ).contains(it.id)
            }.map { it.name }
        }

        // Список нажатий кнопок
        fun getListSteeringWheelButtonClick(context: Context): List<String> {
            // Names follow the iteration order of the map returned by EcarxKeyInfo.
            return EcarxKeyInfo.getMapSteeringWheelButtonClick(context).values.toList()
        }

        // Название кнопки на руле по её порядковому номеру, "" если не найдена
        fun getValueFromMapSteeringWheelButtonClick(context: Context, index: Int): String {
            val buttonNames =
                EcarxKeyInfo.getMapSteeringWheelButtonClick(context)
            // getOrElse turns an out-of-range index, such as -1 or entries.size, into the key -1,
            // and a key absent from the map gives "".
            return buttonNames[EcarxKeyInfo.Companion.SteeringWheelButtons.entries.getOrElse(index) { -1 }] ?: ""
        }

        // Список элементов
        fun getListFogLampOptionItem(context: Context): List<FogLampOptionItem> {
            val listOptions = mutableListOf<FogLampOptionItem>()
            // Any exception, for example a missing resource, stops the build, and the items
            // collected so far are returned.
            try {
                // A linked map keeps insertion order, so groups appear in this order and positions
                // stay sequential; the first type of each list is the group's root.
                val arrItem = linkedMapOf(
                    R.array.settingscreen_item_foglamp
                            to listOf(
                        FogLampOptionItemType.RootItemFogLamp,
                        FogLampOptionItemType.ItemWiFiSettings,
                        FogLampOptionItemType.ItemWiFiDelayReconnect,
                        FogLampOptionItemType.ItemWiFiCountReconnect,
                        FogLampOptionItemType.ItemDelayOffRelay,
                        FogLampOptionItemType.ItemSpeedLessThan1,
                        FogLampOptionItemType.ItemAngleMoreThan1,
                        FogLampOptionItemType.ItemSpeedLessThan2,
                        FogLampOptionItemType.ItemAngleMoreThan2,
                        FogLampOptionItemType.ItemSpeedLessThan3,
                        FogLampOptionItemType.ItemAngleMoreThan3,
                        FogLampOptionItemType.ItemReverse,
                        FogLampOptionItemType.ItemOnOffDayNight,
                        FogLampOptionItemType.ItemSetFogLampSettingDefault
                    ),
                    R.array.settingscreen_item_apk
                            to listOf(
                        FogLampOptionItemType.RootItemAPK,
                        FogLampOptionItemType.ItemGearPadding,
                        FogLampOptionItemType.ItemGearPosition,
                        FogLampOptionItemType.ItemBatteryOptimizations,
                        FogLampOptionItemType.ItemMenuItemRightPadding,
                        FogLampOptionItemType.ItemMenuClearCacheApp
                    ),
                    R.array.settingscreen_item_apk_extra
                            to listOf(
                        FogLampOptionItemType.RootItemAPKExtra,
                        FogLampOptionItemType.ItemAutoControlFogLamp,
                        FogLampOptionItemType.ItemRunMasterWizard,
                        FogLampOptionItemType.ItemResetWiFi
                    ),
                    R.array.settingscreen_item_expert_user
                            to listOf(
                        FogLampOptionItemType.RootItemExpertUser,
                        FogLampOptionItemType.ItemEngineeringMenu,
                        FogLampOptionItemType.ItemSteeringWheelButtonClick,
                    ),
                    R.array.settingscreen_item_support
                            to listOf(
                        FogLampOptionItemType.RootItemSupport,
                        FogLampOptionItemType.ItemLicenseAgreement
                    ),
                    )
                // Added last, so the admin group follows support; ItemResetWiFi,
                // ItemSetFogLampSettingDefault, ItemReverse and ItemOnOffDayNight also appear in
                // other groups, so one type can yield two items with different parents.
                if (countCode != 0) arrItem[R.array.settingscreen_item_admin] = listOf(
                    FogLampOptionItemType.RootItemAdmin,
                    FogLampOptionItemType.ItemSetSerialNumber,
                    FogLampOptionItemType.ItemSetDateManufacture,
                    FogLampOptionItemType.ItemResetWiFi,
                    FogLampOptionItemType.ItemSetMAC,
                    FogLampOptionItemType.ItemResetMAC,
                    FogLampOptionItemType.ItemSetFogLampSettingDefault,
                    FogLampOptionItemType.ItemReverse,
                    FogLampOptionItemType.ItemOnOffDayNight,
                    FogLampOptionItemType.ItemAdminCarDriving
                )

                for (arr in arrItem) {
                    var index = 0
                    // Labels and types are matched by index: a label with no type at that index
                    // ends the group, and a type with no label gets no item, so four labels
                    // against three types give three items.
                    val resArr = context.resources.getStringArray(arr.key)
                    for (resItem in resArr) {
                        val rootId = arr.value.getOrNull(index)
                        if (rootId == null) {
                            break
                        }
                        // Первый элемент группы - корневой, остальные ссылаются на него
                        listOptions.add(
                            FogLampOptionItem(
                                id = rootId,
                                idParent = if (index == 0) FogLampOptionItemType.RootNull else arr.value.first(),
                                name = resItem,
                                position = listOptions.size
                            )
                        )
                        index++
                    }
                }

            } catch (e: Exception) {

            }
            // Each item's position equals its index in this list, because it was set to the list
            // size just before adding.
            return listOptions
        }
    }

}
