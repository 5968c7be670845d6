package aab.ru.foglamp.models

sealed class PanelTypeCar {
    data object PanelFogs : PanelTypeCar()
}
