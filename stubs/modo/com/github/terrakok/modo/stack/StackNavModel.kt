// Stand-in for the Modo navigation library's stack package (com.github.terrakok.modo.stack):
// StackNavModel, the snapshot-state holder of one screen stack.
package com.github.terrakok.modo.stack

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.github.terrakok.modo.Screen
import com.github.terrakok.modo.ScreenKey
import com.github.terrakok.modo.generateScreenKey

class StackNavModel(
    initialStack: List<Screen>,
    val screenKey: ScreenKey = generateScreenKey(),
) : Parcelable {

    constructor(vararg screens: Screen) : this(screens.toList())

    /** Compose snapshot state: every change recomposes whoever read it. */
    var navigationState: StackState by mutableStateOf(StackState(initialStack))

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(screenKey, flags)
        val stack = navigationState.stack
        dest.writeInt(stack.size)
        stack.forEach { dest.writeParcelable(it, flags) }
    }

    companion object CREATOR : Parcelable.Creator<StackNavModel> {
        override fun createFromParcel(parcel: Parcel): StackNavModel {
            val loader = StackNavModel::class.java.classLoader
            @Suppress("DEPRECATION")
            val key = parcel.readParcelable<ScreenKey>(loader)!!
            val size = parcel.readInt()
            @Suppress("DEPRECATION")
            val stack = List(size) { parcel.readParcelable<Screen>(loader)!! }
            return StackNavModel(stack, key)
        }

        override fun newArray(size: Int): Array<StackNavModel?> = arrayOfNulls(size)
    }
}
