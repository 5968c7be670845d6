@file:JvmName("FogLampOptionItemKt")

package aab.ru.foglamp.models

// For Engineering Menu
const val EngineeringMenuPassword = "0000"
