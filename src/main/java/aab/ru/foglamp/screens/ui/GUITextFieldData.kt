/*
 * Holds the state of one text input field as an immutable value and lets Android pass it through a
 * Parcel. writeToParcel flattens the fields in a fixed order. The Creator, exposed through the
 * CREATOR field that Android looks up, rebuilds an instance by reading them back in that same
 * order, so both lists must change together. The keyBoardType enum travels by its name, and the
 * keyboardType property turns it into a Compose KeyboardType.
 */
package aab.ru.foglamp.screens.ui

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.ui.text.input.KeyboardType
import java.io.Serializable

data class GUITextFieldData constructor(
    val id: Long = 0,
    val name: String = "",
    val value: String = "",
    val label: String = "",
    val hint: String = "",
    val cursorPosition: Int = 0,
    val isFocused: Boolean = false,
    val readOnly: Boolean = false,
    val visible: Boolean = true,
    val isLast: Boolean = false,
    val maxLine: Int = 1,
    val maxLength: Int = Int.MAX_VALUE,
    val keyBoardType: GUITextFieldDataKeyBoard = GUITextFieldDataKeyBoard.KB_TEXT,
    val predicateFilter: ((Char) -> Boolean)? = null,
    val checkErrorFilter: ((Any) -> Boolean)? = null
) : Parcelable {
    class Creator : Parcelable.Creator<GUITextFieldData> {
        override fun createFromParcel(parcel: Parcel): GUITextFieldData {
            // Reads follow the writeToParcel order exactly: for example, hint (a string) comes
            // before cursorPosition (an int), and swapping any pair would shift every later read.
            return GUITextFieldData(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt(),
                GUITextFieldDataKeyBoard.valueOf(parcel.readString()!!),
                parcel.readSerializable() as ((Char) -> Boolean)?,
                parcel.readSerializable() as ((Any) -> Boolean)?
            )
        }

        override fun newArray(size: Int): Array<GUITextFieldData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GUITextFieldData> = Creator()
    }

    val keyboardType: KeyboardType
        get() = when (keyBoardType) {
            GUITextFieldDataKeyBoard.KB_TEXT -> KeyboardType.Text
            GUITextFieldDataKeyBoard.KB_DECIMAL -> KeyboardType.Decimal
            GUITextFieldDataKeyBoard.KB_NUMBER -> KeyboardType.Number
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeString(value)
        dest.writeString(label)
        dest.writeString(hint)
        dest.writeInt(cursorPosition)
        dest.writeInt(if (isFocused) 1 else 0)
        dest.writeInt(if (readOnly) 1 else 0)
        dest.writeInt(if (visible) 1 else 0)
        dest.writeInt(if (isLast) 1 else 0)
        dest.writeInt(maxLine)
        dest.writeInt(maxLength)
        dest.writeString(keyBoardType.name)
        // The filters are cast to Serializable so they can be written, and a null filter is
        // written and read back as null.
        dest.writeSerializable(predicateFilter as Serializable?)
        dest.writeSerializable(checkErrorFilter as Serializable?)
    }
}
