/*
 * Three printf-style patterns, for text, integer and general numbers, used as value formats.
 */
package aab.ru.foglamp.models

import java.io.Serializable

sealed class FogItemFormat(val format: String) : Serializable {
    data object FORMATS : FogItemFormat("%s")
    data object FORMATD : FogItemFormat("%d")
    data object FORMATG : FogItemFormat("%g")
}
