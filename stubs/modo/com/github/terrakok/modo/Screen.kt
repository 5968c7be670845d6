// Stand-in for the Modo navigation library (com.github.terrakok.modo): Screen, ScreenKey and
// generateScreenKey, written from the app's callers only.
package com.github.terrakok.modo

import android.os.Parcelable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.parcelize.Parcelize
import java.util.UUID

/** Identity of one screen instance; two screens of the same class have different keys. */
@Parcelize
data class ScreenKey(val value: String) : Parcelable

/** A fresh key that no other screen holds. */
fun generateScreenKey(): ScreenKey = ScreenKey(UUID.randomUUID().toString())

/**
 * One navigation destination. App screens declare themselves as
 * `class X(override val screenKey: ScreenKey = generateScreenKey()) : Screen` and implement
 * Parcelable either by hand or with @Parcelize.
 */
interface Screen : Parcelable {
    val screenKey: ScreenKey

    @Composable
    fun Content(modifier: Modifier)
}
